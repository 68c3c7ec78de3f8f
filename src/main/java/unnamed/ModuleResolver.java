package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Follows the require() chains of an app into its node_modules packages and keeps the chains that
 * reach vulnerable files. Also resolves single require() calls as Node does.
 */
public final class ModuleResolver {

  /** Node's own modules, which no file on disk provides. */
  private static final Set<String> CORE_MODULES = new HashSet<>(Arrays.asList("assert", "async_hooks",
      "buffer", "child_process", "cluster", "console", "constants", "crypto", "dgram", "diagnostics_channel",
      "dns", "domain", "events", "fs", "http", "http2", "https", "inspector", "module", "net", "os", "path",
      "perf_hooks", "process", "punycode", "querystring", "readline", "repl", "stream", "string_decoder", "sys",
      "timers", "tls", "trace_events", "tty", "url", "util", "v8", "vm", "wasi", "worker_threads", "zlib"));

  /**
   * Static: chains from every call pile up here until reset(). getTraces hands out this very list.
   */
  private static final List<List<String>> traces = new ArrayList<>();

  private ModuleResolver() {
  }

  /** Forgets the chains of the previous library. */
  public static void reset() {
    traces.clear();
  }

  /**
   * Scans the require() calls from the app's main file through its relative files and the packages
   * of {@code packageRoots} and returns the files on chains from the main to a vulnerable file: the
   * app files, the library files between and the vulnerable files reached. Each chain is kept for
   * {@link #getTraces()}.
   *
   * @param topPackage the app directory or a file in it
   * @param vulnerableFiles the files holding vulnerable code
   * @param classIndex not used by JavaScript
   * @param keepTempFiles whether the parser's {@code _transpiled.js} copies are kept
   * @param packageRoots the directories of the packages that may be entered
   * @return a new mutable set, empty when no chain reaches a vulnerable file
   * @throws AnalysisException when the app has no main file
   */
  public static Set<File> resolveModules(String topPackage, Set<File> vulnerableFiles, ClassIndex classIndex,
      LoggerQueueSingleton logger, boolean keepTempFiles, Set<String> packageRoots)
      throws IOException, AnalysisException {
    File appDir = new File(topPackage).getCanonicalFile();
    // A file given as topPackage stands for its directory.
    if (!appDir.isDirectory()) {
      appDir = appDir.getParentFile();
    }
    File main = NodePackageUtil.resolveMainFile(appDir);
    // A null or missing main file is reported as an AnalysisException.
    if (main == null || !main.isFile()) {
      throw new AnalysisException("VIA: project:" + topPackage + " does not have main file");
    }
    Set<String> roots = new HashSet<>();
    for (String root : packageRoots) {
      // Canonical, so these compare equal with packageDir's canonical result.
      roots.add(new File(root).getCanonicalPath());
    }
    Map<String, Set<String>> edges = new HashMap<>();
    Set<String> scanned = new LinkedHashSet<>();
    Deque<String> queue = new ArrayDeque<>();
    queue.add(main.getCanonicalPath());
    try {
      while (!queue.isEmpty()) {
        String entry = queue.poll();
        // Files already recorded as resolved by an earlier scan are not scanned again.
        if (scanned.contains(entry)) {
          continue;
        }
        // The results are read from RequireScanner's static getters right after this call.
        RequireScanner.collectDependencies(entry);
        scanned.addAll(RequireScanner.getResolvedFiles());
        for (Map.Entry<String, Set<String>> required : RequireScanner.getRequirersByModule().entrySet()) {
          for (String requirer : required.getValue()) {
            File module = new File(required.getKey());
            // An existing absolute path is taken as it is; any other name is resolved against the
            // requiring file.
            File target = module.isAbsolute() && module.isFile() ? module
                : resolveRequire(new File(requirer), required.getKey());
            // Only .js files inside the app or inside one of the allowed packages become edges.
            // Core modules resolve to null and are dropped here.
            if (target == null || !target.getName().endsWith(".js")
                || !(isInApp(appDir, target) || roots.contains(packageDir(target)))) {
              continue;
            }
            String path = target.getCanonicalPath();
            edges.computeIfAbsent(requirer, k -> new LinkedHashSet<>()).add(path);
            if (!scanned.contains(path)) {
              queue.add(path);
            }
          }
        }
      }
    } finally {
      // Runs even when scanning throws, so the parser copies of every scanned file are deleted.
      // For example, lib/a.js has its copy lib/a_transpiled.js removed.
      if (!keepTempFiles) {
        for (String file : scanned) {
          File source = new File(file);
          new File(source.getParentFile(), source.getName().replace(".js", "_transpiled.js")).delete();
        }
      }
    }
    Set<String> targets = new HashSet<>();
    for (File file : vulnerableFiles) {
      // Canonical, to match the canonical paths stored as edge targets.
      targets.add(file.getCanonicalPath());
    }
    Set<File> result = new HashSet<>();
    keepChains(main.getCanonicalPath(), edges, targets, result);
    // Logs every trace gathered since the last reset, not just this call's.
    logger.safeLogInfo(traces, "    VIA: require chains:", ModuleResolver.class);
    return result;
  }

  /**
   * Adds a shortest chain from the main to each target reached (callee first) to the traces and
   * every file on a chain from the main to a target to the result.
   */
  private static void keepChains(String main, Map<String, Set<String>> edges, Set<String> targets,
      Set<File> result) {
    // Breadth-first from main. parent keeps the first file found requiring each file, which makes
    // every walk back a shortest chain.
    Map<String, String> parent = new LinkedHashMap<>();
    parent.put(main, null);
    Deque<String> queue = new ArrayDeque<>(List.of(main));
    // Holds only edges leaving files reachable from main, so the backward walk stays on reachable
    // files.
    Map<String, Set<String>> reverse = new HashMap<>();
    while (!queue.isEmpty()) {
      String file = queue.poll();
      for (String next : edges.getOrDefault(file, Set.of())) {
        reverse.computeIfAbsent(next, k -> new HashSet<>()).add(file);
        if (!parent.containsKey(next)) {
          parent.put(next, file);
          queue.add(next);
        }
      }
    }
    Deque<String> back = new ArrayDeque<>();
    for (String target : targets) {
      // Targets that main never reaches get no chain and add no files.
      if (parent.containsKey(target)) {
        List<String> chain = new ArrayList<>();
        // Follows parents until main's null parent. The chain starts at the target, for example
        // v.js, lib.js, main.js.
        for (String f = target; f != null; f = parent.get(f)) {
          chain.add(f);
        }
        traces.add(chain);
        back.add(target);
      }
    }
    // Walks requirers backwards from the reached targets; every file that leads to a target
    // through reachable edges joins the result.
    Set<String> onChain = new HashSet<>(back);
    while (!back.isEmpty()) {
      for (String requirer : reverse.getOrDefault(back.poll(), Set.of())) {
        if (onChain.add(requirer)) {
          back.add(requirer);
        }
      }
    }
    onChain.forEach(f -> result.add(new File(f)));
  }

  /** The require chains of the last resolution, each a list of file paths, callee first. */
  public static List<List<String>> getTraces() {
    return traces;
  }

  /** Whether the file lies under the app directory ({@code app}'s parent if a file) outside node_modules. */
  public static boolean isInApp(File app, File file) {
    File dir = app.getAbsoluteFile();
    // A file stands for its directory.
    if (dir.isFile()) {
      dir = dir.getParentFile();
    }
    // relativize returns the target unchanged, as an absolute URI, when it lies outside dir, so
    // such files fail the first test.
    URI relative = dir.toURI().normalize().relativize(file.getAbsoluteFile().toURI().normalize());
    // The added leading slash lets a path that starts with node_modules match too, for example
    // node_modules/x/a.js.
    return !relative.isAbsolute() && !("/" + relative.getPath()).contains("/node_modules/");
  }

  /** Whether the name is one of Node's own modules. */
  public static boolean isCoreModule(String name) {
    // Subpaths count as core too: fs/promises is checked as fs. Any name with the node: prefix is
    // core.
    return name.startsWith("node:") || CORE_MODULES.contains(name.split("/")[0]);
  }

  /**
   * Resolves {@code require(name)} in the given file as Node does: a relative or absolute path as a
   * file, with {@code .js}, or as a directory (its package.json main or index.js); a package name
   * through the {@code node_modules} folders from the file's directory upwards.
   *
   * @return the canonical file, or null when none exists
   */
  public static File resolveRequire(File requirer, String name) throws IOException {
    File dir = requirer.getAbsoluteFile().getParentFile();
    // Names starting with ./, ../ or / and the bare . and .. are paths, never package names.
    if (name.startsWith("./") || name.startsWith("../") || name.startsWith("/") || name.equals(".")
        || name.equals("..")) {
      return resolvePath(name.startsWith("/") ? new File(name) : new File(dir, name));
    }
    // Checked before the node_modules search, so a package named like a core module is never
    // picked.
    if (isCoreModule(name)) {
      return null;
    }
    // The nearest directory wins; the walk ends after the filesystem root.
    for (File d = dir; d != null; d = d.getParentFile()) {
      // There is no node_modules/node_modules lookup; such directories are passed over.
      if (d.getName().equals("node_modules")) {
        continue;
      }
      File candidate = resolvePath(new File(new File(d, "node_modules"), name));
      if (candidate != null) {
        return candidate;
      }
    }
    return null;
  }

  private static File resolvePath(File path) throws IOException {
    // Order: the exact file first, then the name with .js, then the directory's main file.
    if (path.isFile()) {
      return path.getCanonicalFile();
    }
    File js = new File(path.getPath() + ".js");
    if (js.isFile()) {
      return js.getCanonicalFile();
    }
    if (path.isDirectory()) {
      try {
        File main = NodePackageUtil.resolveMainFile(path);
        // Unlike the file cases, the main file is returned as resolveMainFile gives it. A
        // directory without a main file gives null.
        return main.isFile() ? main : null;
      } catch (AnalysisException e) {
        return null;
      }
    }
    return null;
  }

  /** The canonical directory of the node_modules package holding the file, or "" outside node_modules. */
  static String packageDir(File file) throws IOException {
    List<String> parts = Arrays.asList(file.getCanonicalPath().split(java.util.regex.Pattern.quote(File.separator)));
    // The last node_modules, so a nested package gives the innermost one.
    int i = parts.lastIndexOf("node_modules");
    // There must be a package folder with something under it. /a/node_modules/x/i.js passes, while
    // /a/node_modules/x.js gives "".
    if (i < 0 || i + 1 >= parts.size() - 1) {
      return "";
    }
    // Scoped packages span two folders: /a/node_modules/@s/p/i.js gives /a/node_modules/@s/p.
    int end = parts.get(i + 1).startsWith("@") ? i + 3 : i + 2;
    return String.join(File.separator, parts.subList(0, Math.min(end, parts.size())));
  }
}
