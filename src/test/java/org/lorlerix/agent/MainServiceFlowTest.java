/*
 * Runs the program's main entry end to end with a file-backed vulnerability source and a JSON
 * dependency tree, checking printed output, the offline request file and exit codes. Before each
 * test, exit codes are routed into a list and standard output into a buffer, both undone
 * afterwards, and the data, tree and project files are written to a fresh temporary directory. The
 * tree has lib-a with child lib-b and a separate lib-c, while the data also names a SHA-1 absent
 * from the tree.
 */
package org.lorlerix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.utils.SystemExit;

/** The start's service part: inventory line or offline request, vulnerable elements, exit code. */
class MainServiceFlowTest {

  private static final String DATA = "{\"sha1ToVulnerabilitiesMap\": {"
      + "\"aaa1\": [{\"name\": \"CVE-1\", \"elements\": [\"a.A.run\"]}],"
      + "\"bbb2\": [{\"name\": \"CVE-2\", \"vulnerableEntities\": [{\"element\": \"b.B.go\", \"startLine\": 3, \"endLine\": 9}]}],"
      + "\"zzz9\": [{\"name\": \"CVE-9\", \"elements\": [\"z.Z.never\"]}]}}";
  /**
   * lib-c with ccc3 has no entry in DATA.
   */
  private static final String TREE = "[{\"groupId\": \"g\", \"artifactId\": \"lib-a\", \"version\": \"1\", \"sha1\": \"aaa1\","
      + " \"children\": [{\"groupId\": \"g\", \"artifactId\": \"lib-b\", \"version\": \"2\", \"sha1\": \"bbb2\"}]},"
      + " {\"groupId\": \"g\", \"artifactId\": \"lib-c\", \"version\": \"3\", \"sha1\": \"ccc3\"}]";

  @TempDir
  Path dir;
  private final List<Integer> exits = new ArrayList<>();
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream stdout;

  @BeforeEach
  void capture() throws Exception {
    // Exit codes go to the handler and are collected, so each test can assert the code main ended
    // with.
    SystemExit.setExitHandler(exits::add);
    stdout = System.out;
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    Files.writeString(dir.resolve("data.json"), DATA);
    Files.writeString(dir.resolve("tree.json"), TREE);
    Files.writeString(dir.resolve("app.txt"), "no analyzer takes this");
  }

  @AfterEach
  void restore() {
    System.setOut(stdout);
    // A null handler undoes the routing for later tests.
    SystemExit.setExitHandler(null);
  }

  /**
   * Project, dependency tree and name are always passed; the test adds the service and other
   * options. Returns everything printed to standard output so far.
   */
  private String run(String... extra) throws Exception {
    List<String> args = new ArrayList<>(Arrays.asList("--project", dir.resolve("app.txt").toString(),
        "--dependencies", dir.resolve("tree.json").toString(), "--name", "demo"));
    args.addAll(Arrays.asList(extra));
    Main.main(args.toArray(new String[0]));
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void printsProjectLineAndTheElementsOfListedDirectAndTransitiveLibraries() throws Exception {
    String printed = run("--service", dir.resolve("data.json").toString());
    assertTrue(printed.contains("Project name: demo URL: "), printed);
    // Element lines are the ones indented by two spaces.
    List<String> elements = printed.lines().filter(l -> l.startsWith("  ")).collect(Collectors.toList());
    // lib-a and its child lib-b are listed with name, SHA-1, vulnerability and elements, a located
    // element carrying its line range; zzz9 and lib-c are not.
    assertEquals(Arrays.asList("  lib-a (aaa1) CVE-1 [a.A.run]", "  lib-b (bbb2) CVE-2 [b.B.go [3-9]]"), elements);
    assertEquals(List.of(0), exits);
  }

  @Test
  void offlineWritesTheRequestInsteadOfTheProjectLine() throws Exception {
    Path request = dir.resolve("request.json");
    String printed = run("--service", dir.resolve("data.json").toString(), "--offline", request.toString());
    assertFalse(printed.contains("Project name:"), printed);
    String written = Files.readString(request);
    // The request names the project demo as its artifact and includes the transitive library bbb2.
    assertTrue(written.contains("\"artifactId\": \"demo\"") && written.contains("\"sha1\": \"bbb2\""), written);
    // Elements are still printed after an offline run.
    assertTrue(printed.contains("lib-b (bbb2) CVE-2"), printed);
  }

  @Test
  void missingDataFileEndsWithTheErrorCodeWhenEveryErrorFails() throws Exception {
    // The data file does not exist, and every error level is set to fail the run.
    run("--service", dir.resolve("absent.json").toString(), "--failErrorLevel", "ALL");
    assertEquals(1, exits.get(0));
  }

  @Test
  void missingInputPrintsUsage() throws Exception {
    PrintStream stderr = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    try {
      // Only the base arguments are given, so no --service option is passed.
      run();
    } finally {
      System.setErr(stderr);
    }
    assertTrue(err.toString(StandardCharsets.UTF_8).startsWith("Usage:"));
    // Usage goes to standard error and the run ends with code 1.
    assertEquals(List.of(1), exits);
  }
}
