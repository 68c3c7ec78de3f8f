package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process-wide analysis context.
 */
public class AnalysisContext {

  /** The context of every Python analysis. */
  public static final AnalysisContext rootState = new AnalysisContext();

  /** Files whose names resolve otherwise unknown names, such as the builtins declaring WSCollection. */
  public final Set<File> files = Collections.synchronizedSet(new LinkedHashSet<>());
}
