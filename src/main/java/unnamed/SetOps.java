package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Set helpers: a varargs set and a live intersection view. */
public final class SetOps {

  private SetOps() {
  }

  @SafeVarargs
  public static <E> HashSet<E> newHashSet(E... elements) {
    // Duplicate arguments collapse. The result is a fresh set that the caller may modify.
    return new HashSet<>(Arrays.asList(elements));
  }

  /** The live intersection of the two sets. */
  public static <E> SetOpsView<E> intersection(Set<E> set1, Set<?> set2) {
    // Reflects later changes to either set. size and iteration rescan set1 on every call.
    return new SetOpsView<E>() {
      @Override
      public boolean contains(Object o) {
        return set1.contains(o) && set2.contains(o);
      }

      @Override
      public Iterator<E> iterator() {
        return set1.stream().filter(set2::contains).iterator();
      }

      @Override
      public int size() {
        return (int) set1.stream().filter(set2::contains).count();
      }
    };
  }
}
