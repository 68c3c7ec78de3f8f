/*
 * Returns WALA's canonical type reference for a type name under the given class loader, creating
 * it when absent.
 */
package unnamed;

import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.TypeName;
import com.ibm.wala.types.TypeReference;

/** Type references of WALA. */
public final class TypeRef {

  private TypeRef() {
  }

  public static TypeReference find(ClassLoaderReference loader, TypeName name) {
    return TypeReference.findOrCreate(loader, name);
  }
}
