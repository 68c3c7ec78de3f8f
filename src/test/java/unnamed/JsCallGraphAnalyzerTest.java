/*
 * Runs JsCallGraphAnalyzer end to end on a small npm app in a temp folder and checks the
 * vulnerable traces and per-vulnerability statuses it returns. project writes the app, whose main
 * calls liba's exported run, which calls the inner parseInput; dependency builds DependencyInfo
 * nodes that point at package.json files. analyze registers two vulnerabilities of liba under sha1
 * a1, one found by function name and one by a line range, sets up the status map and runs the
 * analysis. The tests cover a found path, an uncalled function, a package file that fails to
 * parse, a failing copy beside a clean one, and moving nested package paths.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

class JsCallGraphAnalyzerTest {

  /**
   * liba's main file; its package.json names main as lib/index without extension, so reaching it
   * needs .js added.
   */
  static final String LIBA = "node_modules/liba/lib/index.js";

  /** Writes the file (lines joined by newlines) under the root, creating its folders. */
  static Path write(Path root, String relative, String... lines) throws IOException {
    Path file = root.resolve(relative);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, String.join("\n", lines) + "\n");
  }

  /** An app whose main calls liba's exported run, which calls the inner parseInput; liba requires libb. */
  static Path project(Path tmp) throws IOException {
    Path app = tmp.toRealPath().resolve("app");
    write(app, "package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"main\":\"index.js\"}");
    write(app, "index.js", "const liba = require('liba');", "", "function main(input) {",
        "  return liba.run(input);", "}", "main(process.argv[2]);");
    write(app, "node_modules/liba/package.json", "{\"name\":\"liba\",\"version\":\"1.2.3\",\"main\":\"lib/index\"}");
    write(app, LIBA, "var libb = require('libb');", "function parseInput(text) {",
        "  return JSON.parse(libb.normalize(text));", "}", "exports.run = function (text) {",
        "  return parseInput(text);", "};", "function unusedHelper(text) {", "  return eval(text);", "}");
    write(app, "node_modules/libb/package.json", "{\"name\":\"libb\",\"version\":\"2.0.0\"}");
    write(app, "node_modules/libb/index.js", "exports.normalize = function (s) { return s.trim(); };");
    return app;
  }

  /**
   * Each node carries the artifact id, sha1 and manifest path; children form the dependency tree
   * handed to analyze.
   */
  static DependencyInfo dependency(String artifactId, String sha1, Path packageJson, DependencyInfo... children) {
    DependencyInfo d = new DependencyInfo();
    d.setArtifactId(artifactId);
    d.setSha1(sha1);
    d.setSystemPath(packageJson.toString());
    d.setChildren(List.of(children));
    return d;
  }

  private static AnalysisLibVulnerableElement vulnerability(String name, VulnerableElement... elements) {
    // Both vulnerabilities belong to the library with sha1 a1, named liba.
    AnalysisLibVulnerableElement library = new AnalysisLibVulnerableElement("a1", "liba");
    library.setVulnerability(name);
    List.of(elements).forEach(library::addElement);
    return library;
  }

  /** Runs the analyzer as the start does and returns the result and statuses. */
  private static Object[] analyze(Path app, Path tmp, Collection<DependencyInfo> tree) throws Exception {
    AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
    elements.getSha1ToElements().put("a1", new ArrayList<>(List.of(
        vulnerability("CVE-1", new VulnerableElement(0, 0, "lib/index.js:parseInput")),
        vulnerability("CVE-2", new VulnerableElement(8, 10, "lib/index.js:unusedHelper")))));
    AnalysisConfig config = new AnalysisConfig(tmp.toString(), false, AnalysisLevel.ReflectionAnalysis, app.toString());
    JsCallGraphAnalyzer analyzer = new JsCallGraphAnalyzer(config, new ProgressBar());
    // Statuses are set up from the same elements before analyze runs.
    analyzer.initStatusMap(elements);
    Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> result = analyzer.analyze(tree,
        app.toString(), elements, new AnalysisOptions(AnalysisLevel.ReflectionAnalysis.level), tree, new Utils());
    // Index 0 holds the found elements of a1, index 1 the status of each of a1's vulnerabilities.
    return new Object[] {result.first.getVulnerableElements().get("a1"), result.second.get("a1")};
  }

  private static String traces(Collection<AnalysisVulnerableElement> elements, String element) {
    // All traces of elements with exactly that name, joined by '|'; empty when there is none.
    return elements.stream().filter(e -> e.getElement().equals(element))
        .flatMap(e -> e.getVulnerableTraces().stream()).map(Object::toString).collect(Collectors.joining("|"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void tracesTheCallFromTheAppThroughThePackageToTheVulnerableFunction(@TempDir Path tmp) throws Exception {
    Path app = project(tmp);
    DependencyInfo libb = dependency("libb", "b2", app.resolve("node_modules/libb/package.json"));
    // The tree has liba, with libb as its child.
    Object[] out = analyze(app, tmp, List.of(dependency("liba", "a1", app.resolve("node_modules/liba/package.json"), libb)));

    Collection<AnalysisVulnerableElement> elements = (Collection<AnalysisVulnerableElement>) out[0];
    String trace = traces(elements, "lib/index.js:parseInput");
    assertTrue(trace.matches("CVE-1 \\[APPLICATION main \\S*/app/index.js:4, EXTENSION \\S* ?\\S*/liba/lib/index.js:6, "
        + "EXTENSION parseInput \\S*/liba/lib/index.js:3]"), trace);
    // unusedHelper is never called, so it has no trace while its vulnerability still ends as
    // SUCCESS.
    assertEquals("", traces(elements, "lib/index.js:unusedHelper"));
    assertEquals(Map.of("CVE-1", Status.SUCCESS, "CVE-2", Status.SUCCESS), out[1]);

    // the project given by its package.json: its main file is index.js, not the manifest
    out = analyze(app.resolve("package.json"), tmp, List.of(dependency("liba", "a1", app.resolve("node_modules/liba/package.json"), libb)));
    // Same trace and statuses as with the folder.
    assertEquals(trace, traces((Collection<AnalysisVulnerableElement>) out[0], "lib/index.js:parseInput"));
    assertEquals(Map.of("CVE-1", Status.SUCCESS, "CVE-2", Status.SUCCESS), out[1]);
  }

  @Test
  @SuppressWarnings("unchecked")
  void aPackageFileThatDoesNotParseFailsItsLibrary(@TempDir Path tmp) throws Exception {
    Path app = project(tmp);
    // Appending a class declaration, which the parser rejects, breaks liba's main file.
    Files.writeString(app.resolve(LIBA), "class Broken {}\n", java.nio.file.StandardOpenOption.APPEND);
    // liba is reached twice in the tree, so its require chain is found twice
    Path liba = app.resolve("node_modules/liba/package.json");
    // liba sits at the top and again under libb.
    Object[] out = analyze(app, tmp, List.of(dependency("liba", "a1", liba),
        dependency("libb", "b2", app.resolve("node_modules/libb/package.json"), dependency("liba", "a1", liba))));

    // The parse failure marks both of liba's vulnerabilities FAILURE.
    assertEquals(Map.of("CVE-1", Status.FAILURE, "CVE-2", Status.FAILURE), out[1]);
    Collection<AnalysisVulnerableElement> found = (Collection<AnalysisVulnerableElement>) out[0];
    // one entry per element holds the chains, each chain a trace of its own: the app's main, then liba
    assertEquals(List.of("lib/index.js:parseInput", "lib/index.js:unusedHelper"), found.stream()
        .filter(e -> !e.getVulnerableTraces().isEmpty()).map(AnalysisVulnerableElement::getElement).sorted()
        .collect(Collectors.toList()));
    // Each trace has two invocations, the app's main then liba, each ending in ':-1', so none
    // carries a line.
    assertTrue(found.stream().flatMap(e -> e.getVulnerableTraces().stream()).allMatch(t -> t.getCodeInvocations()
        .size() == 2 && t.getCodeInvocations().stream().allMatch(i -> i.toString().endsWith(":-1"))));
  }

  @Test
  void aCopyThatFailsIsNotHiddenByALaterCleanCopyWithoutPath(@TempDir Path tmp) throws Exception {
    Path app = project(tmp);
    // libb holds a clean copy of liba, which it requires without calling it; the app's copy does not parse
    Path nested = app.resolve("node_modules/libb/node_modules/liba");
    // The nested copy is version 1.2.4 and names its main file with the extension.
    write(nested, "package.json", "{\"name\":\"liba\",\"version\":\"1.2.4\",\"main\":\"lib/index.js\"}");
    Files.copy(app.resolve(LIBA), Files.createDirectories(nested.resolve("lib")).resolve("index.js"));
    // The app's copy is broken only after its clean text has been copied to the nested one.
    Files.writeString(app.resolve(LIBA), "class Broken {}\n", java.nio.file.StandardOpenOption.APPEND);
    write(app, "index.js", "const liba = require('liba');", "const libb = require('libb');", "liba.run(libb.normalize(' x '));");
    write(app, "node_modules/libb/index.js", "var liba = require('liba');", "exports.normalize = function (s) { return s.trim(); };");
    Object[] out = analyze(app, tmp, List.of(dependency("liba", "a1", app.resolve("node_modules/liba/package.json")),
        dependency("libb", "b2", app.resolve("node_modules/libb/package.json"), dependency("liba", "a1", nested.resolve("package.json")))));

    // The clean nested copy, with no call path of its own, doesn't turn the broken copy's FAILURE
    // into SUCCESS.
    assertEquals(Map.of("CVE-1", Status.FAILURE, "CVE-2", Status.FAILURE), out[1]);
  }

  @Test
  void resolvePackageRootsMovesANestedCopyToTheSameHoistedPackage(@TempDir Path tmp) throws Exception {
    Path app = project(tmp);
    // A nested libb with the same name and version as the hoisted one, and a nested libc at 1.0.0
    // while the hoisted one is 3.0.0.
    Path nested = write(app, "node_modules/liba/node_modules/libb/package.json", "{\"name\":\"libb\",\"version\":\"2.0.0\"}");
    Path other = write(app, "node_modules/liba/node_modules/libc/package.json", "{\"name\":\"libc\",\"version\":\"1.0.0\"}");
    write(app, "node_modules/libc/package.json", "{\"name\":\"libc\",\"version\":\"3.0.0\"}");
    DependencyInfo libb = dependency("libb", "b2", nested);
    DependencyInfo libc = dependency("libc", "c3", other);

    // analyze updates these DependencyInfo nodes in place; the asserts read their system paths
    // afterwards.
    analyze(app, tmp, new ArrayList<>(List.of(libb, libc)));

    // Same name and version: libb now points at the hoisted manifest, the expected path built with
    // File so separators match.
    assertEquals(new File(app.toFile(), "node_modules/libb/package.json").getPath(), libb.getSystemPath());
    // Different version: libc keeps its nested path.
    assertEquals(other.toString(), libc.getSystemPath());
  }
}
