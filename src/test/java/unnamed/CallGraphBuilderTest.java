/*
 * Builds JavaScript call graphs with CallGraphBuilder over small apps written to a temp folder and
 * compares each calling node's resolved targets, keyed by source line, to an expected map. build
 * is shared with PathFinderTest; calls flattens the graph through callSites and
 * getPossibleTargets, and short_ strips the node name prefix so expectations stay readable. The
 * second test covers the tolerant mode, where unparsable files and requires of missing modules are
 * recorded in per-thread static state instead of throwing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.JsCallGraphAnalyzerTest.write;

import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallGraphBuilderTest {

  /** Builds the graph of the app's index.js over the given files, on the calling thread. */
  static CallGraph build(Path app, boolean tolerate, String... files) throws Exception {
    Set<File> library = java.util.Arrays.stream(files).map(f -> app.resolve(f).toFile()).collect(Collectors.toSet());
    // The work dir is static factory state; it is set to null before each build so every test
    // builds from the same setting.
    CallGraphBuilderFactory.setWorkDir(null);
    // The given relative paths become the library files, while index.js is passed apart as the
    // only entry file.
    CallGraphBuilder builder = CallGraphBuilderFactory.create(app.toFile(), Set.of(app.resolve("index.js").toFile()), library);
    // tolerate decides whether a parse failure throws CallGraphException (false) or is recorded
    // while the build goes on (true), as the second test shows.
    return builder.build(builder.getEntrypoints(), tolerate);
  }

  /** Each calling node's name without the common prefix, to the call lines and names of the nodes it may call. */
  private static Map<String, Set<String>> calls(CallGraph graph) {
    Map<String, Set<String>> calls = new TreeMap<>();
    for (CgNode node : graph) {
      Set<String> targets = new TreeSet<>();
      for (Iterator<CgEdge> sites = node.callSites(); sites.hasNext();) {
        CgEdge site = sites.next();
        ((TargetResolvingNode) node).getPossibleTargets(site).forEach(t -> targets.add(
            ((LineMappedIr) node.getIr()).getLineNumber(site.index) + ">" + short_(t)));
      }
      // Nodes without resolved targets are left out, so the expected map lists only callers.
      if (!targets.isEmpty()) {
        calls.put(short_(node), targets);
      }
    }
    return calls;
  }

  private static String short_(CgNode node) {
    // E.g. 'Node: <Code body of function Lindex/nodejsModule/local>' becomes
    // 'index/nodejsModule/local'.
    return node.toString().replace("Node: <Code body of function L", "").replace(">", "");
  }

  @Test
  void resolvesCallsThroughExportsModuleExportsObjectAssignAndLocalFunctions(@TempDir Path tmp) throws Exception {
    Path app = tmp.toRealPath();
    write(app, "index.js", "var a = require('./a'), b = require('./b');",
        "var c = require('@s/c-d');",
        "function local() { return a.f(); }",
        "local();",
        "b();",
        "c.g(function cb() { b.h(); });",
        "require('./d').f();");
    write(app, "d.js", "Object.assign(exports, require('./a'));");
    write(app, "a.js", "exports.f = function () { return 1; };");
    write(app, "b.js", "module.exports = function () {};", "module.exports.h = function () {};");
    write(app, "node_modules/@s/c-d/package.json", "{\"main\":\"main.js\"}");
    write(app, "node_modules/@s/c-d/main.js", "var self = module.exports = {};",
        "self.g = function (fn) { return fn(); };");

    CallGraph graph = build(app, false, "a.js", "b.js", "d.js", "node_modules/@s/c-d/main.js");

    assertEquals(Map.of(
        "FakeRoot", Set.of("-1>index/nodejsModule"),
        "index/nodejsModule", Set.of("1>a/nodejsModule", "1>b/nodejsModule", "2>node_modules___s_c__d_main/nodejsModule",
            "4>index/nodejsModule/local", "5>b/nodejsModule/exports", "6>node_modules___s_c__d_main/nodejsModule/g",
            "7>d/nodejsModule", "7>a/nodejsModule/f"),
        "d/nodejsModule", Set.of("1>a/nodejsModule"),
        "index/nodejsModule/local", Set.of("3>a/nodejsModule/f"),
        "index/nodejsModule/cb", Set.of("6>b/nodejsModule/h"),
        "node_modules___s_c__d_main/nodejsModule/g", Set.of("2>index/nodejsModule/cb")), calls(graph));
  }

  @Test
  void recordsRequiresOfMissingModulesAndLeavesOutUnparsableFiles(@TempDir Path tmp) throws Exception {
    Path app = tmp.toRealPath();
    write(app, "index.js", "require('fs');", "require('./gone');", "var p = require('./broken');", "p.f();");
    write(app, "broken.js", "exports.f = async function () {};");
    // The error, unresolved-node and failed maps are static, keyed by thread name and outlive a
    // build, so they are cleared for this thread first.
    String thread = Thread.currentThread().getName();
    JsAstParser.threadErrors.clear();
    CallGraphState.unresolvedNodes.clear();
    CallGraphState.setFailed(thread, false);

    // Tolerant build: 'fs' and './gone' resolve to no file and broken.js, whose async function the
    // parser rejects, fails to parse, yet nothing is thrown.
    build(app, true, "broken.js");

    assertTrue(CallGraphState.isFailed(thread));
    // Only the index module node is recorded as unresolved, the node holding p.f() on the unparsed
    // module.
    assertEquals("[Node: <Code body of function Lindex/nodejsModule>]", CallGraphState.unresolvedNodes.get(thread).toString());
    assertEquals(Set.of(app.resolve("broken.js").toString()), JsAstParser.threadErrors.get(thread).keySet());
    // The same input without tolerance throws instead.
    assertThrows(CallGraphException.class, () -> build(app, false, "broken.js"));
  }
}
