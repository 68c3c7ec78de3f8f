/*
 * Checks JsAstParser, which wraps the Rhino parser. parseTranspiled rewrites ES module syntax and
 * a catch without binding into code Rhino reads, keeping each statement on its source line, and
 * caches the tree so parseFile returns the same root. parseFile on a file with a syntax error
 * still returns a tree, records the messages per thread name and canonical path in threadErrors,
 * and keeps that file out of astCache.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

class JsAstParserTest {

  @TempDir
  Path dir;

  /**
   * A shebang, a default and a renamed named import spread over lines, an exported function, const
   * and default, and a catch without binding: each construct the rewrite must handle.
   */
  private static final String MODULE = "#!/usr/bin/env node\n"
      + "import x, {\n  a as b\n} from 'm';\n"
      + "export function f(y) {\n  return y => b(y);\n}\n"
      + "export const k = 1;\n"
      + "export default f;\n"
      + "try { x(); } catch { }\n";

  @Test
  void parseTranspiledRewritesModulesOnTheSameLines() throws Exception {
    File source = dir.resolve("m.js").toFile();
    Files.write(source.toPath(), MODULE.getBytes());
    File copy = dir.resolve("m_transpiled.js").toFile();

    AstRoot root = JsAstParser.parseTranspiled(source, copy, dir.toFile());

    List<String> lines = Files.readAllLines(copy.toPath());
    // Lines stay aligned: the shebang and the import's extra lines become blanks, the import
    // becomes var requires, export keywords go with exports assignments added on the same line,
    // and the catch gets a placeholder binding.
    assertEquals(List.of("", "var x = require('m'), b = require('m').a;", "", "", "function f(y) {",
        "  return y => b(y);", "} exports.f = f;", "const k = 1; exports.k = k;", "module.exports = f;",
        "try { x(); } catch ($unusedCatchBinding) { }"), lines);
    List<String> functions = new ArrayList<>();
    root.visit(n -> {
      if (n instanceof FunctionNode) {
        functions.add(((FunctionNode) n).getName() + "@" + n.getLineno());
      }
      return true;
    });
    assertEquals(List.of("f@5", "@6"), functions);
    assertFalse(JsAstParser.threadErrors.getOrDefault(Thread.currentThread().getName(), Map.of())
        .containsKey(source.getCanonicalPath()));
    // The transpiled tree is cached under the source's canonical path.
    assertSame(root, JsAstParser.parseFile(source.getCanonicalPath(), "m.js"));
  }

  @Test
  void parseFileRecordsSyntaxErrorsForThreadAndFile() throws Exception {
    File file = dir.resolve("bad.js").toFile();
    Files.write(file.toPath(), "var ok = 1;\nclass A {}\nfunction g() {}\n".getBytes());
    String path = file.getCanonicalPath();

    AstRoot root = JsAstParser.parseFile(path, "bad.js");

    // remove both reads this file's errors and clears them from the shared static map, so later
    // tests don't see them.
    Set<String> errors = JsAstParser.threadErrors.get(Thread.currentThread().getName()).remove(path);
    assertTrue(!errors.isEmpty() && errors.stream().allMatch(e -> e.startsWith("bad.js:2: ")), errors.toString());
    // A tree with errors is not cached.
    assertFalse(JsAstParser.astCache.containsKey(path));
    // Parsing goes on past the error, so the function after the class is still in the tree.
    assertTrue(root.toSource().contains("function g()"));
  }
}
