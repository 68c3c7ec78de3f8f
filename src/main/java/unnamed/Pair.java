package unnamed;

import java.io.Serializable;

/**
 * An immutable pair whose equality and hash treat null members as equal to each other.
 */
public final class Pair<T, U> implements Serializable {

  /** Pair member. */
  public final T first;

  /** Pair member. */
  public final U second;

  /**
   * Public constructor to create a pair of two objects.
   *
   * @param first Pair member
   * @param second Pair member
   */
  public Pair(final T first, final U second) {
    this.first = first;
    this.second = second;
  }

  private static boolean equalsNullSafe(final Object o1, final Object o2) {
    // Two nulls are equal; null never equals a non-null member.
    return (o1 == null) ? (o2 == null) : o1.equals(o2);
  }

  private static int hashNullSafe(final Object o1) {
    return (o1 == null) ? 0 : o1.hashCode();
  }

  @Override
  public final boolean equals(final Object o) {
    // The raw cast compares members by equals whatever the type arguments, so pairs with different
    // declared types can be equal.
    return (o instanceof Pair)
        && equalsNullSafe(first, ((Pair) o).first)
        && equalsNullSafe(second, (((Pair) o).second));
  }

  @Override
  public final int hashCode() {
    // A null member hashes to 0, so (null, null) gives 0, and (1, 2) gives 7219 + 2 with Integer
    // members.
    return (hashNullSafe(first) * 7219) + hashNullSafe(second);
  }

  @Override
  public final String toString() {

    // Null members print as null, for example [null,2].
    return "[" + first + "," + second + "]";
  }
}
