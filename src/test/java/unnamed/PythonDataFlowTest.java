/*
 * Writes small Python projects into a temporary folder, loads the entry module with the Python
 * loader, and runs the import analyzer from it. The tests then collect every call edge reachable
 * from the loaded file and compare them with expected sets. The call checker decides whether calls
 * are entered and imported files loaded, and nearly every test passes one that accepts all calls.
 * The imports file maps each source path to a JSON object of module name to file path.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/** The Python AR loader and the data-flow engine, run on small projects written by the tests. */
class PythonDataFlowTest {
  @TempDir
  Path dir;

  /**
   * Both analyze and the counting wrapper in the lazy-loading test delegate to this loader.
   */
  private final FileLoader loader = (FileLoader) LanguageRegistry.forLanguage(Language.Python);

  @Test
  void projectCallsReachTheCalledFunctionsAcrossModulesAndSitePackages() throws Exception {
    // shout and unused share this module, but only shout is called, so unused gets no edge.
    write("app/util.py", "def shout(text):\n    return text.upper()\n\n\ndef unused():\n    pass\n");
    // extlib is a package, so its module path is the __init__.py under a separate site folder.
    write("site/extlib/__init__.py", "def transform(v):\n    return helper(v)\n\n\ndef helper(v):\n"
        + "    return v\n\n\ndef never():\n    pass\n");
    // The constructor call Greeter('x') shows up as an edge to __init__, and apply reaches
    // transform only through its fn parameter.
    Path main = write("app/main.py", "import util\nfrom extlib import transform\n\n\nclass Greeter:\n"
        + "    def __init__(self, name):\n        self.name = name\n\n    def greet(self, suffix):\n"
        + "        return util.shout(self.name + suffix)\n\n\ndef apply(fn, value):\n    return fn(value)\n\n\n"
        + "def run():\n    g = Greeter('x')\n    g.greet('!')\n    apply(transform, 'y')\n\n\nrun()\n");
    // Only main needs an entry; util.py and the extlib package are resolved through it.
    String imports = imports(Map.of(main, "{\"util\": \"" + dir.resolve("app/util.py")
        + "\", \"extlib\": \"" + dir.resolve("site/extlib/__init__.py") + "\"}"));

    ARFile file = analyze(main, imports, checker(true));

    assertEquals(Set.of("main->extlib:1", "main->util:1", "main->run:17", "run->__init__:6", "run->greet:9",
        "run->apply:13", "greet->shout:1", "apply->transform:1", "transform->helper:5"), edges(file));
  }

  @Test
  void varargsAndKwargsReceiveTheExtraArgumentsAndUnpackingSpreadsThem() throws Exception {
    // take(p1, p2, p3, key=p4, extra=p5) binds a=p1, rest=(p2, p3), key=p4 and kw={'extra': p5}.
    // kw['any']() still reaches p5, and spread(*rest) passes the tuple on.
    Path main = write("args.py", "def p1(): pass\ndef p2(): pass\ndef p3(): pass\ndef p4(): pass\n"
        + "def p5(): pass\n\n\ndef take(a, *rest, key=None, **kw):\n    a()\n    for x in rest:\n        x()\n"
        + "    key()\n    kw['any']()\n    spread(*rest)\n\n\ndef spread(first, second):\n    second()\n\n\n"
        + "take(p1, p2, p3, key=p4, extra=p5)\n");

    Set<String> edges = edges(analyze(main, null, checker(true)));

    // spread calls only second, yet both p2 and p3 are expected, so the elements of the unpacked
    // tuple are not told apart by position.
    assertEquals(Set.of("take->p1:1", "take->p2:2", "take->p3:3", "take->p4:4", "take->p5:5", "take->spread:17",
        "spread->p2:2", "spread->p3:3"), filter(edges, "take->", "spread->"));
  }

  @Test
  void boundMethodCallPassesItsObjectAsSelf() throws Exception {
    // start holds the method bound to a Job built with task, so start() runs go with that Job as
    // self, and self.fn resolves to task.
    Path main = write("bound.py", "class Job:\n    def __init__(self, fn):\n        self.fn = fn\n\n"
        + "    def go(self):\n        self.fn()\n\n\ndef task():\n    pass\n\n\nstart = Job(task).go\nstart()\n");

    assertEquals(Set.of("bound->__init__:2", "bound->go:5", "go->task:9"),
        filter(edges(analyze(main, null, checker(true))), "bound->", "go->"));
  }

  @Test
  void importedFileIsLoadedOnlyWhenTheCheckerAllowsAnIndirectCall() throws Exception {
    Path lib = write("lazy/lib.py", "def work():\n    pass\n");
    Path main = write("lazy/main.py", "import lib\nlib.work()\n");
    String imports = imports(Map.of(main, "{\"lib\": \"" + lib + "\"}"));
    Set<String> loaded = new HashSet<>();
    // Records the file name of each load that goes through it, then delegates, so the test can see
    // whether lib.py was loaded.
    FileLoader counting = new FileLoader() {
      @Override
      public ARFile load(String pyFile, String importsJsonPath, File scriptDir) throws ClassLoadException {
        loaded.add(new File(pyFile).getName());
        return loader.load(pyFile, importsJsonPath, scriptDir);
      }
    };
    // main is loaded directly, not through the counting wrapper, so only the analyzer's loads are
    // recorded.
    ARFile file = loader.load(main.toString(), imports, null);

    // A checker that rejects every call leaves main with no targets and never loads the imported
    // file.
    new ImportAnalyzer(imports, checker(false), m -> { }, counting).analyzeEntries(Collections.singleton(file));
    assertTrue(file.getTargets().isEmpty());
    assertFalse(loaded.contains("lib.py"));

    // The same ARFile is analyzed again with an accepting checker; lib.py is then loaded and main
    // gains both the module edge and the call to work.
    new ImportAnalyzer(imports, checker(true), m -> { }, counting).analyzeEntries(Collections.singleton(file));
    assertTrue(loaded.contains("lib.py"));
    assertEquals(Set.of("main->lib:1", "main->work:1"), edges(file));
  }

  @Test
  void importCycleEndsAndLazilyLoadedModulesRunTheirTopLevel() throws Exception {
    Path a = write("cycle/a.py", "import b\n\n\ndef fa():\n    b.fb()\n\n\ndef fa2():\n    pass\n");
    Path b = write("cycle/b.py", "import a\n\n\ndef fb():\n    a.fa2()\n");
    Path main = write("cycle/main.py", "import a\na.fa()\n");
    // a imports b and b imports a; the run must end, and each direction appears exactly once in
    // the expected set.
    String imports = imports(Map.of(main, "{\"a\": \"" + a + "\"}", a, "{\"b\": \"" + b + "\"}",
        b, "{\"a\": \"" + a + "\"}"));

    // fb->fa2 is resolved through b's own import of a, which is loaded lazily on the first call.
    assertEquals(Set.of("main->a:1", "main->fa:4", "a->b:1", "b->a:1", "fa->fb:4", "fb->fa2:8"),
        edges(analyze(main, imports, checker(true))));
  }

  @Test
  void loaderCachesByCanonicalPathAndRejectsBrokenFiles() throws Exception {
    Path ok = write("cache/ok.py", "def f(a, *rest, **kw):\n    return a\n");
    Path broken = write("cache/broken.py", "def f(:\n");

    ARFile file = loader.load(ok.toString(), null, null);

    // The "cache/../cache" path names the same file, and the loader returns the very same object,
    // so the cache keys on the canonical path.
    assertSame(file, loader.load(dir.resolve("cache/../cache/ok.py").toString(), null, null));
    // The expected text is the AR's printed form of f, not the source as written.
    assertEquals("def f(a, *rest, **kw):\n    a\n    return a\n", file.getAccessibleType("f").toCode());
    assertTrue(AnalysisContext.rootState.files.stream()
        .anyMatch(f -> loaderOf(f).getAccessibleType("WSCollection") != null));
    // A syntax error and a file that does not exist both raise ClassLoadException.
    assertThrows(ClassLoadException.class, () -> loader.load(broken.toString(), null, null));
    assertThrows(ClassLoadException.class, () -> loader.load(dir.resolve("missing.py").toString(), null, null));
  }

  /**
   * Wraps the checked exception so the load can run inside a stream lambda.
   */
  private ARFile loaderOf(File file) {
    try {
      return loader.load(file.getPath(), null, null);
    } catch (ClassLoadException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The analyzer gets a no-op listener and the single entry file; the edges end up as targets on
   * that same file object.
   */
  private ARFile analyze(Path main, String imports, CallChecker checker) throws ClassLoadException {
    ARFile file = loader.load(main.toString(), imports, null);
    new ImportAnalyzer(imports, checker, m -> { }, loader).analyzeEntries(Collections.singleton(file));
    return file;
  }

  /** Every call edge reachable from the file, as "caller->callee:line". */
  private static Set<String> edges(ARFile file) {
    // The TreeSet orders edges so failure messages are stable; the seen set lets cycles such as
    // a->b->a finish, while the edge back to an already-visited node is still recorded.
    Set<String> edges = new TreeSet<>();
    Set<ARType> seen = new HashSet<>();
    Deque<ARType> queue = new ArrayDeque<>(Set.of(file));
    while (!queue.isEmpty()) {
      ARType caller = queue.poll();
      if (seen.add(caller)) {
        for (ARType callee : caller.getTargets()) {
          // Example: greet calling shout gives "greet->shout:1", because shout is defined on the
          // first line of util.py.
          edges.add(caller.getName() + "->" + callee.getName() + ":" + callee.getPosition().getLine());
          queue.add(callee);
        }
      }
    }
    return edges;
  }

  private static Set<String> filter(Set<String> edges, String... callers) {
    // Keeps only edges whose text starts with one of the given caller prefixes, dropping the
    // top-level module edges a test does not check.
    return edges.stream().filter(e -> Set.of(callers).stream().anyMatch(e::startsWith)).collect(Collectors.toSet());
  }

  /**
   * Gives the same answer for direct and indirect calls.
   */
  private static CallChecker checker(boolean loadAndEnter) {
    return new CallChecker() {
      @Override
      public boolean isDirectCall(TypeAnalysisState state, File f, ARInvocation val) {
        return loadAndEnter;
      }

      @Override
      public boolean isIndirectCall(TypeAnalysisState state, File f, ARInvocation val) {
        return loadAndEnter;
      }
    };
  }

  /**
   * Creates missing parent folders and returns the path of the written file.
   */
  private Path write(String name, String text) throws IOException {
    Path file = dir.resolve(name);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  /** imports.json with the given entries (file → JSON object of its imports). */
  private String imports(Map<Path, String> entries) throws IOException {
    // Keys are absolute file paths; values are pasted in verbatim, so they must already be JSON
    // objects.
    String json = entries.entrySet().stream().map(e -> "\"" + e.getKey() + "\": " + e.getValue())
        .collect(Collectors.joining(", ", "{", "}"));
    // Always written to the same data/imports.json, so a later call replaces an earlier one.
    return write("data/imports.json", json).toString();
  }
}
