package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Set copies.
 */
public final class SetUtils {

  private SetUtils() {
  }

  /** A new mutable set; null gives an empty one. */
  public static <T> Set<T> copyOf(Collection<? extends T> items) {
    // Duplicates collapse, and the result never aliases items.
    return items == null ? new HashSet<>() : new HashSet<>(items);
  }
}
