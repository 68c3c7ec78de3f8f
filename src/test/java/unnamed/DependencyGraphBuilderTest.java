/*
 * Checks that DependencyGraphBuilder turns the require calls of a small npm tree into DOT edges
 * between files, limited to accepted name@version pairs. project lays out the tree with
 * package.json files, a nested and a hoisted copy of b, an ES module and a shebang line. edges
 * runs the builder and keeps the edge lines of its dotGraph with the app prefix removed, and
 * expected quotes plain 'from -> to' strings the same way so both sets compare directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependencyGraphBuilderTest {

  @TempDir
  Path dir;

  private Path app;

  static void write(Path file, String text) throws IOException {
    Files.createDirectories(file.getParent());
    Files.write(file, text.getBytes());
  }

  static void pkg(Path dir, String name, String version, String main, String code) throws IOException {
    // main is optional: when null the manifest has no main field and the code goes to index.js,
    // the file the builder is expected to pick then.
    write(dir.resolve("package.json"), "{\"name\":\"" + name + "\",\"version\":\"" + version + "\""
        + (main == null ? "" : ",\"main\":\"" + main + "\"") + "}");
    write(dir.resolve(main == null ? "index.js" : main), code);
  }

  /** app -> a, ./lib/util -> b@1 (ES module, imports d); a -> nested b@2 and c; b@2 -> c; c -> e. */
  @BeforeEach
  void project() throws IOException {
    // edges strips app + '/' from each DOT line, so app is taken from the real path to match the
    // paths the builder writes.
    app = dir.toRealPath().resolve("app");
    Path nm = app.resolve("node_modules");
    pkg(app, "app", "1.0.0", "index.js", "const a = require('a');\nconst u = require('./lib/util');\n");
    write(app.resolve("lib/util.js"), "module.exports = require('b');\n");
    pkg(nm.resolve("a"), "a", "1.0.0", "main.js", "var b = require('b');\nvar c = require(\"c\");\n");
    pkg(nm.resolve("a/node_modules/b"), "b", "2.0.0", null, "require('c');\n");
    // b@1 is an ES module behind a shebang; no edge for its import of d appears in the expected
    // set, d not being accepted.
    pkg(nm.resolve("b"), "b", "1.0.0", null, "#!/usr/bin/env node\nimport d from 'd';\nexport default d;\n");
    pkg(nm.resolve("c"), "c", "1.0.0", null, "module.exports = require('e');\n");
    pkg(nm.resolve("d"), "d", "1.0.0", null, "module.exports = 1;\n");
    pkg(nm.resolve("e"), "e", "1.0.0", null, "module.exports = 2;\n");
  }

  private Set<String> edges(String... ids) throws Exception {
    // Each 'name@version' id splits on '@' into the name and version pair the builder accepts.
    Set<Pair<String, String>> accepted = Arrays.stream(ids).map(id -> id.split("@"))
        .map(p -> new Pair<>(p[0], p[1])).collect(Collectors.toSet());
    DependencyGraphBuilder builder = new DependencyGraphBuilder();
    builder.buildGraph(app.toString(), accepted);
    // The DOT text is split on CRLF and only lines containing '->' are kept, so every line that is
    // not an edge drops out.
    return Arrays.stream(builder.dotGraph.split("\r\n")).filter(l -> l.contains("->"))
        .map(l -> l.replace(app + "/", "")).collect(Collectors.toSet());
  }

  private static Set<String> expected(String... edges) {
    // E.g. 'index.js -> x' becomes '"index.js"->"x"', the quoted form without spaces the DOT lines
    // use.
    return Arrays.stream(edges).map(e -> "\"" + e.replace(" -> ", "\"->\"") + "\"").collect(Collectors.toSet());
  }

  @Test
  void buildGraphGivesTheRequireEdgesOfAcceptedPackages() throws Exception {
    // Both copies of b are reached: the nested b@2 from a's main.js, the hoisted b@1 from
    // lib/util.js; no edge is expected for index.js's relative require of ./lib/util, nor for
    // b@1's import of d.
    assertEquals(expected("index.js -> node_modules/a/main.js",
        "lib/util.js -> node_modules/b/index.js",
        "node_modules/a/main.js -> node_modules/a/node_modules/b/index.js",
        "node_modules/a/main.js -> node_modules/c/index.js",
        "node_modules/a/node_modules/b/index.js -> node_modules/c/index.js",
        "node_modules/c/index.js -> node_modules/e/index.js"),
        edges("app@1.0.0", "a@1.0.0", "b@1.0.0", "b@2.0.0", "c@1.0.0", "e@1.0.0"));
  }
}
