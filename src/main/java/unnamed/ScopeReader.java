package unnamed;

import java.io.File;
import java.io.IOException;

import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.ipa.callgraph.AnalysisScope;

/** Reads a WALA scope file, excluding the JDK parts WALA's regression tests exclude. */
public final class ScopeReader {

  /** A resource of the WALA core jar; without it a JDK-wide scope takes minutes and gigabytes. */
  static final String EXCLUSIONS = "Java60RegressionExclusions.txt";

  private ScopeReader() {
  }

  /** Reads the scope at {@code path} (a file, else a resource of {@code loader}). */
  public static AnalysisScope readScope(String path, ClassLoader loader) throws IOException {
    // The exclusions name is passed as a relative File. According to the constant's note, it is
    // found as a resource of the WALA core jar.
    return AnalysisScopeReader.instance.readJavaScope(path, new File(EXCLUSIONS), loader);
  }
}
