package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * The engine hooks installed for JavaScript. The JavaScript call graph does not run the AR engine,
 * so every hook answers "nothing": no root files, no file, no bindings, no calls.
 */
public class JsAnalysisHook extends BaseAnalysis {

  public JsAnalysisHook() {
    // Both checks are always false, so no callee is ever followed or loaded.
    super(new CallChecker() {
      @Override
      public boolean isDirectCall(TypeAnalysisState state, File f, ARInvocation val) {
        return false;
      }

      @Override
      public boolean isIndirectCall(TypeAnalysisState state, File f, ARInvocation val) {
        return false;
      }
    });
  }

  @Override
  protected Set<ARFile> getRootFiles() {
    return Collections.emptySet();
  }

  @Override
  public ARFile resolveFile(String filename) {
    return null;
  }

  @Override
  public List<TypeBinding> bindArguments(ARMethod target, MethodInvocation invocation, List<Set<ARType>> values) {
    return Collections.emptyList();
  }
}
