package unnamed;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IClassLoader;

/**
 * A class of a {@link ClassHierarchyView} with a mark. Marks are kept by type name, shared by all
 * hierarchies, since classes are marked on one hierarchy and checked on another.
 */
public final class LoadedClass {

  /**
   * A concurrent set, so marks may be added and read from several threads. Because it is keyed by
   * name, equal names in two hierarchies share one mark.
   */
  private static final Set<String> MARKS = ConcurrentHashMap.newKeySet();

  private final IClass type;

  private LoadedClass(IClass type) {
    this.type = type;
  }

  static LoadedClass wrap(IClass type) {
    // Null stays null, so getSuperclass yields null above java.lang.Object.
    return type == null ? null : new LoadedClass(type);
  }

  /** Marks the class, for every hierarchy. */
  static void mark(IClass type) {
    MARKS.add(type.getName().toString());
  }

  /**
   * Marks stay for every hierarchy until this clears them.
   */
  static void clearMarks() {
    MARKS.clear();
  }

  public IClassLoader getLoader() {
    return type.getClassLoader();
  }

  public boolean isMarked() {
    return MARKS.contains(type.getName().toString());
  }

  /** The superclass, null above {@code java.lang.Object}. */
  public LoadedClass getSuperclass() {
    return wrap(type.getSuperclass());
  }
}
