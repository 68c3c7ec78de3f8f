/*
 * Runs PythonAnalyzer once for the class, in @BeforeAll, on a project whose main calls handler,
 * which calls a function and a method of a package in a separate site folder; the result and the
 * element list, which analyze rewrites in place, stay in static fields the tests read. The first
 * test checks traces and statuses, the second the rewritten element names, the third
 * filterVulnerableElements on its own. preparePythonDir creates the script folder and virtualenv
 * the analyzer needs when they are missing, and removePythonDir deletes what it created.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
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
 * The Python project analysis as the start runs it outside a jar, where PythonAnalyzer takes its
 * scripts and their virtualenv from ../python/python beside the working directory: a project
 * function reaches a function and a method of a package installed in a site-packages folder. Then
 * the rules it rests on, on the same run (each run exports every file through Python).
 */
class PythonAnalyzerJobTest {

  @TempDir
  static Path dir;
  /** The folder this test made for the scripts, removed afterwards; null when it was there. */
  static Path made;
  /**
   * Shared by every test: the analyzer, the elements analyze rewrites, its result and the one
   * analysed dependency, s1.
   */
  static PythonAnalyzer analyzer;
  static AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
  static Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> result;
  static DependencyInfo dependency = new DependencyInfo();

  @BeforeAll
  static void analyze() throws Exception {
    preparePythonDir();
    // Traces name each function by its definition line: the module at 1, main at 11, handler at 5;
    // handler calls mod.func and Cls().meth.
    Path project = write("proj/main.py", "from pkg import mod\nfrom pkg.mod import Cls\n\n\n"
        + "def handler(data):\n    mod.func(data)\n    c = Cls()\n    c.meth()\n\n\n"
        + "def main():\n    handler('x')\n\n\nmain()\n").getParent();
    write("site/pkg/__init__.py", "");
    write("site/pkg/mod.py", "def func(data):\n    return data\n\n\ndef never():\n    return None\n\n\n"
        + "class Cls:\n    def meth(self):\n        return 1\n");
    dependency.setArtifactId("pkgdist");
    dependency.setSha1("s1");
    // The dependency's path is the site folder, not a manifest.
    dependency.setSystemPath(dir.resolve("site").toString());
    // Element forms: module:function, module.Class:method, a module with no file, a class with a
    // src. prefix, a bare module and a module name without dots.
    elements.getSha1ToElements().put("s1", new ArrayList<>(List.of(
        element("CVE-1", "pkg.mod:func", "pkg.mod.Cls:meth"), element("CVE-2", "pkg.mod:never"),
        element("CVE-3", "pkg.gone:run"), element("CVE-4", "src.pkg.mod.Cls"), element("CVE-5", "pkg.mod"),
        element("CVE-6", "nodots:run"))));
    // The config's project path and options are used again for analyze.
    AnalysisConfig config = new AnalysisConfig(Files.createDirectories(dir.resolve("work")).toString(),
        false, AnalysisLevel.ReflectionAnalysis, project.toString());
    analyzer = new PythonAnalyzer(config, new ProgressBar());
    // The analyzer accepts the project folder itself.
    assertTrue(analyzer.acceptsFile(project.toFile()));
    // a second dependency whose id differs only in case
    DependencyInfo sameId = new DependencyInfo();
    sameId.setArtifactId("PkgDist");
    sameId.setSha1("s2");
    sameId.setSystemPath(dir.resolve("other").toString());
    // Only dependency is analysed; the full list adds sameId.
    result = analyzer.analyze(List.of(dependency), project.toString(), elements, config.options,
        List.of(dependency, sameId), new Utils());
  }

  @Test
  void tracesTheProjectThroughItsFunctionToTheVulnerableFunctionAndMethod() {
    Collection<AnalysisVulnerableElement> found = result.first.getVulnerableElements().get("s1");
    // The shared start of both traces: the module, main and handler, each at its definition line.
    List<AnalysisCodeInvocation> toHandler = List.of(new AnalysisCodeInvocation("APPLICATION", "main", "main", 1),
        new AnalysisCodeInvocation("APPLICATION", "main", "main", 11),
        new AnalysisCodeInvocation("APPLICATION", "handler", "main", 5));
    assertEquals(List.of(trace(toHandler, new AnalysisCodeInvocation("EXTENSION", "func", "mod", 1))),
        traces(found, "mod.py:func"));
    assertEquals(List.of(trace(toHandler, new AnalysisCodeInvocation("EXTENSION", "meth", "mod", 10))),
        traces(found, "mod.py.Cls:meth"));
    // the function the project never calls is analysed without a trace
    assertEquals(List.of(), traces(found, located("never").getElement()));
    // The two names whose module has no file get NO_ELEMENTS_IN_DATABASE; every other
    // vulnerability, traced or not, gets SUCCESS.
    assertEquals(Map.of("CVE-1", Status.SUCCESS, "CVE-2", Status.SUCCESS, "CVE-3", Status.NO_ELEMENTS_IN_DATABASE,
        "CVE-4", Status.SUCCESS, "CVE-5", Status.SUCCESS, "CVE-6", Status.NO_ELEMENTS_IN_DATABASE),
        result.second.get("s1"));
  }

  @Test
  void elementsAreLocatedByModuleFileThenClassAndMember() throws Exception {
    String mod = dir.resolve("site/pkg/mod.py").toRealPath().toString();
    String module = "pkg" + File.separator + "mod";
    // Located form: real file path, '@', class, '&', member, '*', then the module path with file
    // separators, e.g. mod.py@&func*pkg/mod where '/' is the separator.
    assertEquals(mod + "@&func*" + module, located("func").getElement());
    assertEquals(mod + "@Cls&meth*" + module + File.separator + "Cls", located("meth").getElement());
    // a class without a member, found once the "src." prefix is dropped
    assertEquals(mod + "@Cls*" + module + File.separator + "Cls", elementOf("CVE-4").getElement());
    // a module alone
    assertEquals(mod + "@*" + module, elementOf("CVE-5").getElement());
    // a class reached through its constructor, a module through anything in it
    Collection<AnalysisVulnerableElement> found = result.first.getVulnerableElements().get("s1");
    // The class's last step is its constructor or meth; the module's is any function in it.
    assertTrue(last(traces(found, "mod.py.Cls")).toString().matches("EXTENSION (__init__|meth) mod:\\d+"));
    assertTrue(last(traces(found, "mod.py")).toString().matches("EXTENSION \\S+ mod:\\d+"));
    // no module file: the names stay as given
    assertEquals("pkg.gone:run", elementOf("CVE-3").getElement());
    assertEquals("nodots:run", elementOf("CVE-6").getElement());
  }

  @Test
  void elementsAreKeptOnlyWhenTheirFileIsAnEntryFile() {
    AnalysisVulnerabilityElements given = new AnalysisVulnerabilityElements();
    // Names already in located form: a.py holds f, b.py holds g and h.
    given.getSha1ToElements().put("s1", new ArrayList<>(List.of(element("CVE-1", "/p/a.py@&f*a", "/p/b.py@&g*b"),
        element("CVE-2", "/p/b.py@&h*b"))));
    AnalysisLibVulnerableElement other = new AnalysisLibVulnerableElement("s9", "other");
    // s9 lists an element of a.py but is not among the dependencies.
    other.addElement(new VulnerableElement(-1, -1, "/p/a.py@&f*a"));
    given.getSha1ToElements().put("s9", new ArrayList<>(List.of(other)));

    // Only /p/a.py is an entry file, so elements of b.py are dropped.
    AnalysisVulnerabilityElements kept = analyzer.filterVulnerableElements(List.of(dependency), new Utils(), given,
        Set.of("/p/a.py"));

    assertEquals(Set.of("s1"), kept.getSha1ToElements().keySet(), "s9 is no dependency");
    AnalysisLibVulnerableElement only = kept.getSha1ToElements().get("s1").iterator().next();
    assertEquals(1, kept.getSha1ToElements().get("s1").size(), "CVE-2 has no element left");
    assertEquals("CVE-1", only.getVulnerability());
    assertEquals(List.of("/p/a.py@&f*a"),
        only.getElements().stream().map(VulnerableElement::getElement).collect(Collectors.toList()));
  }

  @AfterAll
  static void removePythonDir() throws Exception {
    // made is null when the folder already existed, so nothing is deleted then.
    if (made != null) {
      try (Stream<Path> files = Files.walk(made)) {
        // Reverse order puts children before their folders, so each folder is empty when deleted.
        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
  }

  /** Outside a jar, PythonAnalyzer needs ../python/python with DotsExporter.py and a virtualenv. */
  private static void preparePythonDir() throws Exception {
    // Resolved from the working directory, as PythonAnalyzer does outside a jar.
    Path pythonDir = Paths.get("..", "python", "python").toAbsolutePath().normalize();
    if (Files.exists(pythonDir)) {
      return;
    }
    // If ../python is missing too, the whole parent is created and later removed.
    made = Files.exists(pythonDir.getParent()) ? pythonDir : pythonDir.getParent();
    // the AR loader keeps the script folder of its first call, for the whole process: it gets only
    // DotsExporter.py here, so that it takes its own scripts from the class path
    Path target = Files.createDirectories(pythonDir.resolve("sources/imprecise_analysis")).resolve("DotsExporter.py");
    try (InputStream in = PythonAnalyzer.class.getResourceAsStream("/sources/imprecise_analysis/DotsExporter.py")) {
      Files.copy(in, target);
    }
    // A virtualenv named venv without pip, made by the interpreter resolveCommand picks from the
    // two names.
    Process venv = new ProcessBuilder(TypeResolver.resolveCommand("python", "python3"), "-m", "venv",
        "--without-pip", "venv").directory(pythonDir.toFile()).inheritIO().start();
    // Without the virtualenv the analysis can't run, so a non-zero exit fails the setup.
    assertEquals(0, venv.waitFor());
  }

  private static Path write(String name, String text) throws Exception {
    Path file = dir.resolve(name);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  private static AnalysisLibVulnerableElement element(String vulnerability, String... names) {
    // Every element built here belongs to s1 and pkgdist, with -1 for both lines.
    AnalysisLibVulnerableElement el = new AnalysisLibVulnerableElement("s1", "pkgdist");
    el.setVulnerability(vulnerability);
    for (String name : names) {
      el.addElement(new VulnerableElement(-1, -1, name));
    }
    return el;
  }

  private static AnalysisLibVulnerableElement library(String vulnerability) {
    return elements.getSha1ToElements().get("s1").stream().filter(e -> e.getVulnerability().equals(vulnerability))
        .findFirst().orElseThrow();
  }

  private static VulnerableElement elementOf(String vulnerability) {
    return library(vulnerability).getElements().iterator().next();
  }

  /** The element (after the analysis) whose member is the given one. */
  private static VulnerableElement located(String member) {
    // Matches the located form, where the member sits between '&' and '*'.
    return elements.getSha1ToElements().get("s1").stream().flatMap(e -> e.getElements().stream())
        .filter(e -> e.getElement().contains("&" + member + "*")).findFirst().orElseThrow();
  }

  private static List<List<AnalysisCodeInvocation>> traces(Collection<AnalysisVulnerableElement> found, String name) {
    // The traces of the first element with that exact name, each as its list of invocations.
    return found.stream().filter(e -> e.getElement().equals(name)).findFirst().orElseThrow()
        .getVulnerableTraces().stream().map(t -> t.getCodeInvocations()).collect(Collectors.toList());
  }

  private static List<AnalysisCodeInvocation> trace(List<AnalysisCodeInvocation> start, AnalysisCodeInvocation end) {
    List<AnalysisCodeInvocation> trace = new ArrayList<>(start);
    trace.add(end);
    return trace;
  }

  private static AnalysisCodeInvocation last(List<List<AnalysisCodeInvocation>> traces) {
    // Expects exactly one trace and returns its last invocation.
    assertEquals(1, traces.size());
    return traces.get(0).get(traces.get(0).size() - 1);
  }
}
