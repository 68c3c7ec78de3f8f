package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Set helpers; every result is a new set owned by the caller.
 */
public final class CollectionUtils {

  private CollectionUtils() {
  }

  /** A new set holding a, then b; the arguments stay untouched. */
  public static <T> Set<T> union(Set<? extends T> a, Set<? extends T> b) {
    // Insertion order is kept: the elements of a, then the new ones of b.
    Set<T> result = new LinkedHashSet<>(a);
    result.addAll(b);
    return result;
  }

  public static <T> Set<T> newSet() {
    return new LinkedHashSet<>();
  }

  /** A new empty set (mutable, as the other results). */
  public static <T> Set<T> emptySet() {
    return new LinkedHashSet<>();
  }

  @SafeVarargs
  public static <T> Set<T> setOf(T... items) {
    // A repeated item is kept once, at its first position.
    return new LinkedHashSet<>(Arrays.asList(items));
  }

  /** A new mutable set; null gives an empty one. */
  public static <T> Set<T> toSet(Collection<? extends T> items) {
    // A HashSet, unlike most results here, so the order of items is not kept.
    return items == null ? new HashSet<>() : new HashSet<>(items);
  }

  public static <T> HashSet<T> newHashSet(Collection<? extends T> items) {
    // A null argument raises NullPointerException, unlike toSet.
    return new HashSet<>(items);
  }

  public static <T> HashSet<T> copyToHashSet(Collection<? extends T> items) {
    return new HashSet<>(items);
  }
}
