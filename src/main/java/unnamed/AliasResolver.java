package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.TypeWithId;

/**
 * Finds the type that holds a name for an object, the way Python looks a name up.
 */
public final class AliasResolver {

  private AliasResolver() {}

  /**
   * The type holding {@code field} for {@code object}: the object itself if its scope declares the
   * name, else (for a class) its processed superclasses in order, else the enclosing scopes; null
   * if none does. A loaded lazy file stands for its file; a collection holds its own items.
   */
  public static ARType resolve(ARType object, String field) {
    // A TypeWithId is returned without any lookup.
    if (object instanceof TypeWithId) {
      return object;
    }
    // Walks outward through enclosing scopes. An unloaded lazy file maps to null and ends the
    // walk.
    for (ARType scope = canonical(object); scope != null; scope = canonical(scope.getParent())) {
      // Each scope gets a fresh seen set, so the cycle guard covers one scope's class hierarchy.
      ARType holder = declaring(scope, field, new HashSet<>());
      if (holder != null) {
        return holder;
      }
    }
    return null;
  }

  private static ARType declaring(ARType type, String field, Set<ARType> seen) {
    // Stops superclass cycles and diamonds from being searched twice.
    if (!seen.add(type)) {
      return null;
    }
    if (type.getScope().contains(field)) {
      return type;
    }
    if (type instanceof ARClass) {
      // The order of the superclass list decides which of two declaring superclasses wins.
      for (ARClass superclass : ((ARClass) type).getProcessedSuperclasses()) {
        ARType holder = declaring(superclass, field, seen);
        if (holder != null) {
          return holder;
        }
      }
    }
    return null;
  }

  private static ARType canonical(ARType type) {
    if (type instanceof LazyARFile) {
      LazyARFile lazy = (LazyARFile) type;
      return lazy.ready() ? lazy.getARFile() : null;
    }
    return type;
  }
}
