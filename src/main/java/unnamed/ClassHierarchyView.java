package unnamed;

import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.TypeReference;

/** A WALA class hierarchy whose classes are looked up as {@link LoadedClass}. */
public final class ClassHierarchyView {

  private final IClassHierarchy hierarchy;

  public ClassHierarchyView(IClassHierarchy hierarchy) {
    this.hierarchy = hierarchy;
  }

  /** The class, or null for a null or unknown type. */
  public LoadedClass lookupClass(TypeReference type) {
    // A null type is answered without asking the hierarchy.
    return type == null ? null : LoadedClass.wrap(hierarchy.lookupClass(type));
  }

  /**
   * The underlying WALA hierarchy, for calls that need it directly.
   */
  public IClassHierarchy unwrap() {
    return hierarchy;
  }
}
