package unnamed;

import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.cha.ClassHierarchyException;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;

/** Builds class hierarchies whose classes see the marks of {@link LoadedClass}. */
public final class HierarchyFactory {

  private HierarchyFactory() {
  }

  /**
   * Build failures propagate as ClassHierarchyException; the view only wraps WALA's hierarchy.
   */
  public static ClassHierarchyView make(AnalysisScope scope) throws ClassHierarchyException {
    return new ClassHierarchyView(ClassHierarchyFactory.make(scope));
  }
}
