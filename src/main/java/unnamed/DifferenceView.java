/*
 * Reads both sets on every call instead of copying them, so later changes to either set show up in
 * the results.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;

/** The live difference {@code set1 - set2}. */
public class DifferenceView<E> extends SetOpsView<E> {

  private final Set<E> set1;
  private final Set<?> set2;

  public DifferenceView(Set<E> set1, Set<?> set2) {
    this.set1 = set1;
    this.set2 = set2;
  }

  @Override
  public boolean contains(Object o) {
    return set1.contains(o) && !set2.contains(o);
  }

  @Override
  public Iterator<E> iterator() {
    return set1.stream().filter(e -> !set2.contains(e)).iterator();
  }

  @Override
  public int size() {
    // The size is counted by a full pass over set1 on each call and is never cached.
    return (int) set1.stream().filter(e -> !set2.contains(e)).count();
  }
}
