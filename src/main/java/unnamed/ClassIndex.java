package unnamed;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Index of the classes (or modules) of one analysis: per name its file, the names it refers to,
 * the class names its string constants spell, and whether it belongs to the application (an entry
 * candidate) or to a library.
 */
public class ClassIndex {

  /** The directory the application was extracted into. */
  public String outputDirectory;
  /** The libraries' class path, joined by the path separator; scanned with the application. */
  public String classpath = "";

  /**
   * A linked map, so names() lists entries in registration order.
   */
  private final Map<String, Entry> entries = new LinkedHashMap<>();

  /** Registers a class or module; a second registration of the same name is ignored. */
  public void register(String name, Path file, Collection<String> references, boolean candidate) {
    // The first registration wins, with its file and candidate flag. References given later for
    // the same name are dropped, not merged.
    entries.putIfAbsent(name, new Entry(file, new LinkedHashSet<>(references), candidate));
  }

  /** Records the class names that string constants of the registered name spell. */
  public void registerStrings(String name, Collection<String> classNames) {
    // Strings for a name not yet registered are dropped, so register must come first.
    Entry entry = entries.get(name);
    if (entry != null) {
      // Added to a linked set, so repeated names are kept once, in first-seen order.
      entry.strings.addAll(classNames);
    }
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  public Set<String> names() {
    // A read-only view that follows later registrations.
    return Collections.unmodifiableSet(entries.keySet());
  }

  /** The file of the name, null when unknown or inside an archive. */
  public Path fileOf(String name) {
    Entry entry = entries.get(name);
    return entry == null ? null : entry.file;
  }

  public Set<String> referencesOf(String name) {
    Entry entry = entries.get(name);
    // Returns the stored set itself, so a caller's changes alter the index; an unknown name gives
    // an immutable empty set.
    return entry == null ? Collections.emptySet() : entry.references;
  }

  public Set<String> stringsOf(String name) {
    Entry entry = entries.get(name);
    return entry == null ? Collections.emptySet() : entry.strings;
  }

  /** Whether the name belongs to the application rather than to a library. */
  public boolean isCandidate(String name) {
    Entry entry = entries.get(name);
    return entry != null && entry.candidate;
  }

  private static final class Entry {
    final Path file;
    final Set<String> references;
    final Set<String> strings = new LinkedHashSet<>();
    final boolean candidate;

    Entry(Path file, Set<String> references, boolean candidate) {
      this.file = file;
      this.references = references;
      this.candidate = candidate;
    }
  }
}
