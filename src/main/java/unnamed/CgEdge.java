package unnamed;

/** One call site of a function: its index within the function and the callee it names. */
public final class CgEdge {

  public final int index;
  public final CgTargetKey target;

  public CgEdge(int index, CgTargetKey target) {
    this.index = index;
    this.target = target;
  }

  @Override
  public boolean equals(Object o) {
    // Both index and target must agree; target must be non-null, since equals and hashCode
    // dereference it.
    return o instanceof CgEdge && index == ((CgEdge) o).index && target.equals(((CgEdge) o).target);
  }

  @Override
  public int hashCode() {
    // Example: index 2 with a target hash of 5 gives 67.
    return 31 * index + target.hashCode();
  }

  @Override
  public String toString() {
    return index + ":" + target;
  }
}
