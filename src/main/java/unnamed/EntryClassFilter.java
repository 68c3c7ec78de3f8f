package unnamed;

/**
 * Accepts an entry class only when the analyzer's class hierarchy resolves it under the primary
 * loader and it, or one of its superclasses, is marked.
 */
final class EntryClassFilter extends EntryResolver {

  private ReflectionAnalyzer analyzer2;

  EntryClassFilter(final ReflectionAnalyzer analyzer) {
    super();
    analyzer2 = analyzer;
  }

  @Override
  public final boolean matchesEntryClass(final String value) {
    assert analyzer2.callGraphCache.classHierarchy != null;
    LoadedClass classHierarchy;
    boolean filtered = false;
    if ((classHierarchy = analyzer2.callGraphCache.classHierarchy
        .lookupClass(TypeRef.find(LoaderRef.PRIMARY, TypeNameParser.parse(value)))) != null) {
      final String classPath = classHierarchy.getLoader().toString();
      // A containment test on loader names, not an equality test.
      if (LoaderRef.PRIMARY.toString().contains(classPath)
          && matchesHierarchy(classHierarchy)) {
        filtered = true;
      }
    }
    return filtered;
  }

  /**
   * checks the class and its superclasses.
   *
   * @param classHierarchy current
   * @return true if the class or one of its superclasses matches
   */
  private boolean matchesHierarchy(final LoadedClass classHierarchy) {
    boolean match = false;
    if (classHierarchy.isMarked()) {
      match = true;
    } else if (classHierarchy.getSuperclass() != null
        && matchesHierarchy(classHierarchy.getSuperclass())) {
      match = true;
    }
    return match;
  }

  @Override
  public final boolean test(final Object entryClass) {
    // The cast throws ClassCastException for any input that is not a String.
    return matchesEntryClass((String) entryClass);
  }

}
