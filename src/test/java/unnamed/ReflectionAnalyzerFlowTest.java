/*
 * Compiles a library jar, in which one method reaches a vulnerable method and another reaches an
 * unused one, and an application jar whose main calls the library. It runs ReflectionAnalyzer once
 * before all tests, with three vulnerability elements under sha1 "s1". The tests check the traces,
 * the statuses and the stored call-graph file. They also check the same analyzer's entry-class
 * filter, its call-graph cache and the entry-class finder. Entries that a test puts into the
 * shared cache or marks stay there for later tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The Java archive analysis as the start runs it, on an application jar whose main class calls a
 * library that calls a vulnerable method; then the rules it rests on, on the same analyzer (WALA
 * runs are costly, so one analysis serves all tests).
 */
class ReflectionAnalyzerFlowTest {

  @TempDir
  static Path dir;
  static ReflectionAnalyzer analyzer;
  static AnalysisLibVulnerableElement reached;
  static Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> result;

  @BeforeAll
  static void analyze() throws Exception {
    Path lib = jar("lib", Map.of(
        "lib/Api.java", "package lib;\npublic class Api {\n  public static void run() {\n"
            + "    Vuln.bad();\n  }\n  public static void other() {\n    Vuln.unused();\n  }\n}\n",
        "lib/Vuln.java", "package lib;\npublic class Vuln {\n  public static void bad() {\n  }\n"
            + "  public static void unused() {\n  }\n}\n"), null);
    Path app = jar("app", Map.of(
        "p/Main.java", "package p;\npublic class Main {\n  public static void main(String[] a) {\n"
            + "    int n = a.length;\n    lib.Api.run();\n  }\n}\n",
        "p/Base.java", "package p;\npublic class Base {\n}\n",
        "p/Sub.java", "package p;\npublic class Sub extends Base {\n}\n"), lib);
    // The sha1 "s1" ties this dependency to the element list keyed by "s1" and to the sha1 that
    // element() sets.
    DependencyInfo dependency = new DependencyInfo();
    dependency.setArtifactId("lib");
    dependency.setSha1("s1");
    dependency.setSystemPath(lib.toString());
    reached = element("CVE-1", "lib.Vuln.bad");
    AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
    // Three cases: a method the app reaches, one it never reaches, and one in a class the library
    // does not contain.
    elements.getSha1ToElements().put("s1", new ArrayList<>(List.of(reached,
        element("CVE-2", "lib.Vuln.unused"), element("CVE-3", "lib.Gone.run"))));
    AnalysisConfig config = new AnalysisConfig(Files.createDirectories(dir.resolve("work")).toString(),
        true, AnalysisLevel.ReflectionAnalysis, app.toString());
    analyzer = new ReflectionAnalyzer(config, new ProgressBar());
    // The application jar must be accepted before the analysis runs on it.
    assertTrue(analyzer.acceptsFile(app.toFile()));
    result = analyzer.analyze(List.of(dependency), app.toString(), elements, config.options,
        List.of(dependency), new Utils());
  }

  @Test
  void tracesTheApplicationThroughTheLibraryToTheVulnerableMethod() throws IOException {
    // Results are grouped by library sha1.
    Collection<AnalysisVulnerableElement> found = result.first.getVulnerableElements().get("s1");
    AnalysisVulnerableElement bad = find(found, "lib.Vuln.bad");
    assertEquals(1, bad.getVulnerableTraces().size());
    assertEquals("CVE-1", bad.getVulnerableTraces().get(0).getType());
    assertEquals(List.of(new AnalysisCodeInvocation("APPLICATION", "p.Main.main", "p/Main.java", 5),
        new AnalysisCodeInvocation("EXTENSION", "lib.Api.run", "lib/Api.java", 4),
        new AnalysisCodeInvocation("EXTENSION", "lib.Vuln.bad", "lib/Vuln.java", -1)),
        bad.getVulnerableTraces().get(0).getCodeInvocations());
    // the method the application never reaches is analysed, without a trace
    assertTrue(find(found, "lib.Vuln.unused").getVulnerableTraces().isEmpty());
    // a class missing from the library: no element in the database, not analysed
    assertEquals(Map.of("CVE-1", Status.SUCCESS, "CVE-2", Status.SUCCESS,
        "CVE-3", Status.NO_ELEMENTS_IN_DATABASE), result.second.get("s1"));
    // The try closes the directory stream; the call graph is stored under a name built from the
    // vulnerability id and the entry class.
    try (Stream<Path> files = Files.list(dir.resolve("work"))) {
      Path dot = files.filter(f -> f.getFileName().toString().startsWith("call_graph_CVE-1_p.Main"))
          .findFirst().orElseThrow();
      String text = Files.readString(dot);
      // The file is in DOT form, and nodes use JVM type names such as "Lp/Main".
      assertTrue(text.startsWith("digraph") && text.contains("Lp/Main, main") && text.contains(" -> "));
    }
  }

  @Test
  void entryClassesAreApplicationClassesThatAreOrExtendMarkedOnes() {
    EntryClassFilter filter = new EntryClassFilter(analyzer);
    assertTrue(filter.test("p.Main"));
    assertFalse(filter.test("lib.Api"), "library classes load under the extension loader");
    assertFalse(filter.test("java.lang.String"));
    assertFalse(filter.test("p.Missing"));
    // Marks p.Base and lib.Api with empty element data; after this, p.Sub passes through its
    // superclass, and p.Main fails because the earlier marks are gone.
    ElementUtils.markReachable(analyzer.callGraphCache.classHierarchy,
        new AnalysisVulnerabilityElements(), new HashMap<>(), List.of("p.Base", "lib.Api"));
    assertTrue(filter.test("p.Sub"), "its superclass is marked");
    assertFalse(filter.test("p.Main"), "marks are replaced at each marking");
  }

  @Test
  void callGraphsAreCachedPerEntryClassWithTheirTargetFlag() throws Exception {
    // Cache keys are JSON arrays of entry class names.
    CallGraph main = analyzer.callGraphCache.callGraphs.get("[\"p.Main\"]");
    // Rebuilding for p.Main returns the flag true and leaves the cached graph object untouched.
    Pair<GlobalVulnerabilityAnalysisResult, Boolean> again =
        analyzer.buildCallGraphFor(reached, 1, 0, "p.Main", Set.of());
    assertTrue(again.second);
    assertSame(main, analyzer.callGraphCache.callGraphs.get("[\"p.Main\"]"));

    // A graph holding only a root, with no target flag stored, yields false; once the flag says a
    // target was there, the same graph raises the error instead.
    analyzer.callGraphCache.callGraphs.put("[\"p.Sub\"]", new CallGraph("FakeRoot"));
    assertFalse(analyzer.buildCallGraphFor(reached, 1, 0, "p.Sub", Set.of()).second);
    analyzer.callGraphCache.targetFlags.put("[\"p.Sub\"]", true);
    AnalysisException e = assertThrows(AnalysisException.class,
        () -> analyzer.buildCallGraphFor(reached, 1, 0, "p.Sub", Set.of()));
    assertEquals("missing target in callGraph", e.getMessage());
  }

  @Test
  void aMissingEntryClassFailsAfterTheScopeIsReloaded() {
    // The message lists the entry classes, and the class hierarchy is loaded again afterwards.
    AnalysisException e = assertThrows(AnalysisException.class,
        () -> analyzer.buildCallGraphFor(reached, 1, 0, "p.Missing", Set.of()));
    assertTrue(e.getMessage().contains("[p.Missing]"));
    assertTrue(analyzer.callGraphCache.classHierarchy != null);
  }

  @Test
  void roughSearchWalksReferrersBackToAcceptedApplicationClasses() throws Exception {
    // The last register argument is true for the p classes and false for lib.Api; the list holds
    // the classes each one refers to.
    ClassIndex index = new ClassIndex();
    index.register("p.Main", null, List.of("lib.Api"), true);
    index.register("p.Cli", null, List.of("p.Main"), true);
    index.register("p.Other", null, List.of("java.lang.String"), true);
    index.register("lib.Api", null, List.of("lib.Vuln"), false);
    index.register("p.Reflective", null, List.of(), true);
    index.registerStrings("p.Reflective", List.of("lib.Vuln"));
    // Rejects p.Cli, so the walk passes through it without returning it.
    EntryResolver notCli = new EntryResolver() {
      @Override
      public boolean matchesEntryClass(String name) {
        return !name.equals("p.Cli");
      }
    };
    Map<String, Set<String>> perEntry = new HashMap<>();
    EntryClassFinder finder = new EntryClassFinder(new HashMap<>(), perEntry, 100);
    // The walk goes back from lib.Vuln to lib.Api, then p.Main, then p.Cli; p.Other refers only to
    // String and is never visited.
    assertEquals(Set.of("p.Main"), finder.find("", Set.of("lib.Vuln"), "", index, null, notCli, false));
    // Visited classes are recorded whether or not they are accepted, so p.Cli is listed here.
    assertEquals(Set.of("lib.Vuln", "lib.Api", "p.Main", "p.Cli"), finder.getReachableEntries());
    // Each accepted entry is mapped to the targets it reaches.
    assertEquals(Map.of("p.Main", Set.of("lib.Vuln")), perEntry);
    // With the last flag true, string constants count as references, so p.Reflective is found
    // through its "lib.Vuln" string.
    assertEquals(Set.of("p.Main", "p.Reflective"), new EntryClassFinder(new HashMap<>(), new HashMap<>(),
        100).find("", Set.of("lib.Vuln"), "", index, null, notCli, true), "string constants count");
    // With a limit of 1 the search stops before it reaches any entry class.
    assertEquals(Set.of(), new EntryClassFinder(new HashMap<>(), new HashMap<>(), 1)
        .find("", Set.of("lib.Vuln"), "", index, null, notCli, false), "the limit stops the search");
  }

  /**
   * Each element belongs to sha1 "s1" and holds one method with no line range (-1, -1).
   */
  private static AnalysisLibVulnerableElement element(String vulnerability, String method) {
    AnalysisLibVulnerableElement el = new AnalysisLibVulnerableElement("s1", "lib");
    el.setVulnerability(vulnerability);
    el.addElement(new VulnerableElement(-1, -1, method));
    return el;
  }

  private static AnalysisVulnerableElement find(Collection<AnalysisVulnerableElement> found, String name) {
    // orElseThrow fails the test when no element has that name.
    return found.stream().filter(e -> e.getElement().equals(name)).findFirst().orElseThrow();
  }

  /** Compiles the sources with line numbers against the class path and jars the classes. */
  private static Path jar(String name, Map<String, String> sources, Path classpath) throws IOException {
    Path src = dir.resolve(name + "-src");
    Path classes = dir.resolve(name + "-classes");
    // -g keeps line numbers in the classes, which the traces' call lines rely on.
    List<String> args = new ArrayList<>(List.of("-g", "-d", classes.toString()));
    if (classpath != null) {
      args.addAll(List.of("-cp", classpath.toString()));
    }
    for (Map.Entry<String, String> source : sources.entrySet()) {
      Path file = src.resolve(source.getKey());
      Files.createDirectories(file.getParent());
      Files.writeString(file, source.getValue());
      args.add(file.toString());
    }
    // The compiler returns 0 on success; the null streams fall back to the standard streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    Path jar = dir.resolve(name + ".jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
        Stream<Path> files = Files.walk(classes)) {
      for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
        // Entry names are relative to the classes folder and use forward slashes, as jar entries
        // need, even on Windows.
        out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
        // The cast picks the Files.copy overload that writes to a stream, and it leaves the jar
        // stream open for the next entry.
        Files.copy(file, (OutputStream) out);
        out.closeEntry();
      }
    }
    return jar;
  }
}
