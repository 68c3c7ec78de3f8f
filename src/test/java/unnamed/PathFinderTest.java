/*
 * Builds the call graph of the shared npm app and checks that PathFinder finds paths from the
 * functions of the app's index.js to the functions matched by a destination line range or element
 * name. Each path is printed callee first and ends at the app function.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

class PathFinderTest {

  @Test
  void findsCalleeFirstPathsToTheFunctionsOfALineRangeOrName(@TempDir Path tmp) throws Exception {
    Path app = JsCallGraphAnalyzerTest.project(tmp);
    CallGraph graph = CallGraphBuilderTest.build(app, true, JsCallGraphAnalyzerTest.LIBA);
    File main = app.resolve("index.js").toFile();
    File liba = app.resolve(JsCallGraphAnalyzerTest.LIBA).toFile();
    // The source covers every line of index.js, 0 to Integer.MAX_VALUE.
    LineNumberElement source = new LineNumberElement(app.toFile(), main, Set.of(), 0, Integer.MAX_VALUE);
    String l = "Node: <Code body of function Lnode_modules_liba_lib_index/nodejsModule";
    // parseInput, called by run, called by the app's main.
    String path = "[[" + l + "/parseInput>, " + l + "/run>, Node: <Code body of function Lindex/nodejsModule/main>]]";

    assertEquals(path, find(source, new LineNumberElement(app.toFile(), liba, Set.of(), 3, 3), graph));
    assertEquals(path, find(source, new LineNumberElement(app.toFile(), liba, Set.of("lib/index.js:parseInput"), 0, 0), graph));
    assertEquals("[]", find(source, new LineNumberElement(app.toFile(), liba, Set.of(), 8, 10), graph));
    assertEquals("[[" + l + ">, Node: <Code body of function Lindex/nodejsModule>]]",
        find(source, new LineNumberElement(app.toFile(), liba, Set.of(), 1, 1), graph));
  }

  private static String find(LineNumberElement source, LineNumberElement destination, CallGraph graph) throws Exception {
    return new PathFinder(source, destination, graph).findPaths().toString();
  }
}
