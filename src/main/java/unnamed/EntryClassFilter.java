/*
 * Accepts a class name as an entry class when it resolves in the analyzer's shared class hierarchy
 * under the primary loader, that loader's name contains the class's loader name, and the class or
 * an ancestor is marked. The hierarchy must be loaded first.
 */
package unnamed;

final class EntryClassFilter extends EntryResolver {

  private ReflectionAnalyzer analyzer;

  EntryClassFilter(final ReflectionAnalyzer analyzer) {
    super();
    this.analyzer = analyzer;
  }

  @Override
  public final boolean matchesEntryClass(final String value) {
    assert analyzer.callGraphCache.classHierarchy != null;
    LoadedClass loadedClass;
    boolean filtered = false;
    if ((loadedClass = analyzer.callGraphCache.classHierarchy
        .lookupClass(TypeRef.find(LoaderRef.PRIMARY, TypeNameParser.parse(value)))) != null) {
      final String loaderName = loadedClass.getLoader().toString();
      if (LoaderRef.PRIMARY.toString().contains(loaderName)
          && matchesHierarchy(loadedClass)) {
        filtered = true;
      }
    }
    return filtered;
  }

  /**
   * checks the class and its superclasses.
   *
   * @param loadedClass current
   * @return true if the class or one of its superclasses matches
   */
  private boolean matchesHierarchy(final LoadedClass loadedClass) {
    // Each call moves up one superclass and stops at the first marked class or at a null
    // superclass.
    boolean match = false;
    if (loadedClass.isMarked()) {
      match = true;
    } else if (loadedClass.getSuperclass() != null
        && matchesHierarchy(loadedClass.getSuperclass())) {
      match = true;
    }
    return match;
  }

  @Override
  public final boolean test(final Object entryClass) {
    return matchesEntryClass((String) entryClass);
  }

}
