package unnamed;

/**
 * Names a callee function: the declaring class or module plus the function, or, for a call site that
 * could not be resolved, the callee expression. Equal keys name the same function.
 */
public final class CgTargetKey {

  private final String name;

  public CgTargetKey(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    // Compared by name text alone; the name must be non-null.
    return o instanceof CgTargetKey && name.equals(((CgTargetKey) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
