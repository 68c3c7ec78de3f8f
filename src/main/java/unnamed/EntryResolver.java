package unnamed;

import java.util.function.Predicate;

/** Decides whether a class or module may be the entry of a call graph; this base accepts all. */
public class EntryResolver implements Predicate<Object> {

  /** Whether the named class or module may be an entry. */
  public boolean matchesEntryClass(String name) {
    return name != null;
  }

  @Override
  public boolean test(Object candidate) {
    // Non-null candidates are tested by their string form, so overriding matchesEntryClass narrows
    // both methods.
    return candidate != null && matchesEntryClass(String.valueOf(candidate));
  }
}
