/*
 * Tests JavaScript element look-up against a fixed script: by line, by function name and by body
 * text, plus the caller set of a function. Each test writes the script under a fresh temporary
 * directory, so reported paths come out relative to that directory as lib/t.js.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NameGetterTest {

  static final String SOURCE = "function outer(x) {\n"
      + "  function inner(y) {\n"
      + "    return target(y);\n"
      + "  }\n"
      + "  return inner(x);\n"
      + "}\n"
      + "function target(n) {\n"
      + "  if (n > 0) { return target(n - 1); }\n"
      + "  return n;\n"
      + "}\n"
      + "var other = function other() {\n"
      + "  var r = target(2);\n"
      + "  return r;\n"
      + "};\n";

  @TempDir
  Path dir;

  private String file;

  @BeforeEach
  void write() throws Exception {
    Path js = dir.resolve("lib/t.js");
    Files.createDirectories(js.getParent());
    Files.write(js, SOURCE.getBytes());
    file = js.toString();
  }

  /**
   * Flattens each found element to "name start-end path" in a sorted set, so assertions ignore the
   * order of results.
   */
  private Set<String> find(NameGetter getter) {
    Set<String> out = new TreeSet<>();
    for (Element e : getter.find()) {
      out.add(e.getName() + " " + e.start + "-" + e.end + " " + e.relativePath);
    }
    return out;
  }

  @Test
  void findByLineGivesTheInnermostFunctionHoldingTheLine() throws Exception {
    assertEquals(Set.of("inner 2-4 lib/t.js"), find(new NameGetter("3", file, "LINE", dir.toString())));
    assertEquals(Set.of("outer 1-6 lib/t.js"), find(new NameGetter("5", file, "LINE", dir.toString())));
    assertNull(new NameGetter("99", file, "LINE", dir.toString()).find());
  }

  @Test
  void findByName() throws Exception {
    assertEquals(Set.of("target 7-10 lib/t.js"), find(new NameGetter("target", file, "METHOD", dir.toString())));
  }

  @Test
  void findByBodyIgnoresLayoutAndWithNameGetterDataAlsoComments() throws Exception {
    String body = "{ var r = target(2);   return r; }";
    String commented = "{\n  var r = target(2); // two\n  return r\n}";
    assertEquals(Set.of("other 11-14 lib/t.js"), find(new NameGetter(body, file, "DATA", dir.toString())));
    // The comment and the newline-separated statements make the plain getter find nothing, while
    // NameGetterData matches the same text.
    assertNull(new NameGetter(commented, file, "DATA", dir.toString()).find());
    assertEquals(Set.of("other 11-14 lib/t.js"), find(new NameGetterData(commented, file, "DATA", dir.toString())));
  }

  @Test
  void parentsOfAFunctionLeaveOutItsOwnRecursiveCall() {
    assertEquals(Set.of("inner", "other"), new JavaScriptParentFunctionsGetter("target", file).findParents());
  }
}
