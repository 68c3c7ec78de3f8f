package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * The language plug-in of the data-flow engine: states, transfer functions, files and bindings.
 */
public abstract class AnalysisHooks {

  /** The hooks of the JavaScript analysis. */
  public static AnalysisHooks jsHook;

  public abstract AnalysisState createEmptyState();

  public abstract Transformer createTransformer(AnalysisNode node);

  /** Maps the constructor's result to its class in the exit state. */
  public abstract void initConstructorState(AnalysisState exitState, ARMethod constructor);

  /** Tells whether the invocation enters the file's code. */
  public abstract boolean checkImport(TypeAnalysisState state, File file, ARInvocation invocation);

  public abstract ARFile resolveFile(String filename) throws ClassLoadException;

  public abstract List<TypeBinding> bindArguments(ARMethod target, MethodInvocation invocation,
      List<Set<ARType>> values);

  /** Further call targets of a type; none by default. */
  public Set<ARType> resolveMembers(ARType type) {
    // A new mutable set each call, so callers may add to it.
    return new HashSet<>();
  }

  /** Loads the file with the given canonical path. */
  public ARFile loadArFile(String canonicalPath) throws ClassLoadException {
    // Loads through resolveFile with the canonical path as the file name, unless overridden.
    return resolveFile(canonicalPath);
  }
}
