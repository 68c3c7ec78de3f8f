package unnamed;

/** Decides whether a library method may be reported, by class, method name and description. */
@FunctionalInterface
public interface LibraryMethodPredicate {

  /**
   * A single abstract method, so a lambda can serve as the predicate.
   */
  boolean test(String className, String methodName, String methodDescription);
}
