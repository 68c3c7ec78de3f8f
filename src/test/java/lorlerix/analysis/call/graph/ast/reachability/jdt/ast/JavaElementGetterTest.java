/*
 * Tests Java element look-up in one small class: by line, by method name and by body text, plus
 * the callers of a method. The class is written to src/Calc.java under a fresh temporary directory
 * before each test, and each result is reduced to its name and relative path.
 */
package lorlerix.analysis.call.graph.ast.reachability.jdt.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.analysis.call.graph.ast.reachability.Element;

class JavaElementGetterTest {

  static final String SOURCE = "public class Calc {\n"
      + "  int twice(int v) {\n"
      + "    return add(v, v);\n"
      + "  }\n"
      + "  int add(int a, int b) {\n"
      + "    return a + b;\n"
      + "  }\n"
      + "  int sum(int n) {\n"
      + "    return n == 0 ? 0 : add(n, sum(n - 1));\n"
      + "  }\n"
      + "}\n";

  @TempDir
  Path dir;

  private String file;

  @BeforeEach
  void write() throws Exception {
    Path java = dir.resolve("src/Calc.java");
    Files.createDirectories(java.getParent());
    Files.write(java, SOURCE.getBytes());
    file = java.toString();
  }

  private Set<String> find(String element, String type) {
    Set<String> out = new TreeSet<>();
    for (Element e : new JavaElementGetter(element, file, type, dir.toString()).find()) {
      out.add(e.getName() + " " + e.relativePath);
    }
    return out;
  }

  @Test
  void findByLineGivesTheInnermostDeclarationHoldingTheLine() {
    assertEquals(Set.of("twice src/Calc.java"), find("3", "LINE"));
    assertEquals(Set.of("add src/Calc.java"), find("6", "LINE"));
    assertEquals(Set.of("sum src/Calc.java"), find("9", "LINE"));
    assertEquals(Set.of("Calc src/Calc.java"), find("11", "LINE"));
  }

  @Test
  void findByNameAndByBody() {
    assertEquals(Set.of("add src/Calc.java"), find("add", "METHOD"));
    // The body differs from add's in spacing and adds a block comment, yet still matches add.
    assertEquals(Set.of("add src/Calc.java"), find("{ return a+b; /* sum */ }", "DATA"));
  }

  @Test
  void parentsOfAMethodLeaveOutItsOwnRecursiveCall() {
    assertEquals(Set.of("twice", "sum"), new JavaParentFunctionsGetter("add", file).findParents());
    // sum's only caller is its own recursive call, which is left out, giving an empty set.
    assertEquals(Set.of(), new JavaParentFunctionsGetter("sum", file).findParents());
  }
}
