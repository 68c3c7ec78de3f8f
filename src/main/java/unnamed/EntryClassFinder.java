package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lorlerix.analysis.utils.Utils;

/**
 * Rough search from the vulnerable classes back to the entry classes that may reach them: walks
 * the "is referred to by" relation of the {@link ClassIndex} from the targets and keeps the
 * application classes the resolver accepts. In reflection mode a class also refers to the classes
 * that its string constants spell (as for {@code Class.forName}).
 */
public class EntryClassFinder {

  /**
   * These are raw maps later cast to Map<String, Set<String>>; other value types fail on a
   * caller's later read.
   */
  private final Map vulnerableSingleEntries;
  private final Map entryClasses;
  private final int limit;
  private final Set<String> reachableEntries = new LinkedHashSet<>();
  private final Map<Path, String> classFilePaths = new LinkedHashMap<>();

  /**
   * @param vulnerableSingleEntries filled with target class to the entries found for it
   * @param entryClasses filled with entry class to the targets it may reach
   * @param limit the most classes visited per search
   */
  public EntryClassFinder(Map vulnerableSingleEntries, Map entryClasses, int limit) {
    this.vulnerableSingleEntries = vulnerableSingleEntries;
    this.entryClasses = entryClasses;
    this.limit = limit;
  }

  /**
   * Finds the entry classes that may reach the target classes.
   *
   * @param appPath scanned when the index is empty and the output directory holds nothing
   * @param outputDirWithSeparator scanned when the index is empty
   * @return the accepted entry classes
   */
  @SuppressWarnings("unchecked")
  public Set<String> find(String appPath, Set<String> targetClasses, String outputDirWithSeparator,
      ClassIndex classIndex, Utils utils, EntryResolver resolver, boolean reflectionMode)
      throws IOException, AnalysisException {
    // An empty index is filled here, from the output directory when it exists, else from the app
    // path.
    if (classIndex.isEmpty()) {
      String dir = new File(outputDirWithSeparator).isDirectory() ? outputDirWithSeparator : appPath;
      EntryScanner.scan(dir, classIndex, new HashMap<>());
    }
    // This inverts the index, mapping each class to the classes that name it; the walk then moves
    // toward those referrers.
    Map<String, Set<String>> referrers = new HashMap<>();
    for (String name : classIndex.names()) {
      for (String ref : classIndex.referencesOf(name)) {
        referrers.computeIfAbsent(ref, k -> new HashSet<>()).add(name);
      }
      // String constants shaped like class names count as references, as for a Class.forName
      // argument.
      if (reflectionMode) {
        for (String ref : classIndex.stringsOf(name)) {
          referrers.computeIfAbsent(ref, k -> new HashSet<>()).add(name);
        }
      }
    }
    Set<String> found = new LinkedHashSet<>();
    for (String target : targetClasses) {
      Set<String> entries = new LinkedHashSet<>();
      Set<String> visited = new HashSet<>();
      Deque<String> queue = new ArrayDeque<>();
      // Starts are marked visited at once, so no referrer enqueues them again.
      for (String start : resolve(target, classIndex)) {
        queue.add(start);
        visited.add(start);
      }
      // The limit counts queued classes too, so a search stops once more than limit are known,
      // even with referrers still unpolled.
      while (!queue.isEmpty() && visited.size() <= limit) {
        String name = queue.poll();
        // This set grows across all targets and all calls and is never cleared.
        reachableEntries.add(name);
        if (classIndex.fileOf(name) != null) {
          classFilePaths.put(classIndex.fileOf(name), name);
        }
        // A class must be both an indexed candidate and accepted by the resolver; the walk still
        // continues past it.
        if (classIndex.isCandidate(name) && resolver.test(name)) {
          entries.add(name);
          ((Map<String, Set<String>>) entryClasses)
              .computeIfAbsent(name, k -> new LinkedHashSet<>()).add(target);
        }
        for (String referrer : referrers.getOrDefault(name, Set.of())) {
          if (visited.add(referrer)) {
            queue.add(referrer);
          }
        }
      }
      ((Map<String, Set<String>>) vulnerableSingleEntries).put(target, entries);
      found.addAll(entries);
    }
    return found;
  }

  /** The target itself, or the indexed module paths ending with it ({@code pkg/mod.py}). */
  private static Set<String> resolve(String target, ClassIndex classIndex) {
    Set<String> starts = new LinkedHashSet<>();
    for (String name : classIndex.names()) {
      // Both '/' and the platform separator are tried; the bare target is always added as well.
      if (name.endsWith("/" + target) || name.endsWith(File.separator + target)) {
        starts.add(name);
      }
    }
    starts.add(target);
    return starts;
  }

  /** The classes on the rough paths of the last search. */
  public Set<String> getReachableEntries() {
    return reachableEntries;
  }

  /** Class file to class name, for the classes on the rough paths that are files. */
  public Map<Path, String> getClassFilePaths() {
    return classFilePaths;
  }
}
