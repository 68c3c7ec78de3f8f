/*
 * Builds a small package whose index.js imports x, requires ./util and a ./missing file that does
 * not exist. util.js in turn requires y. It runs RequireScanner over the folder and checks the
 * static module, file and requirer sets it fills.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequireScannerTest {

  @Test
  void collectDependenciesFollowsLocalFilesAndListsPackages(@TempDir Path tmp) throws Exception {
    // The real path is used so the expected file names match the resolved ones when the temporary
    // folder lies behind a symlink.
    Path dir = tmp.toRealPath();
    DependencyGraphBuilderTest.pkg(dir, "app", "1.0.0", null,
        "import x from 'x';\nvar u = require('./util');\nrequire('./missing');\n");
    DependencyGraphBuilderTest.write(dir.resolve("util.js"), "export const y = require(\"y\");\n");

    RequireScanner.collectDependencies(dir.toString());

    // The missing local file adds neither a module nor a resolved file.
    assertEquals(Set.of("x", "y"), RequireScanner.externalModules);
    String index = dir.resolve("index.js").toString();
    String util = dir.resolve("util.js").toString();
    assertEquals(Set.of(index, util), RequireScanner.getResolvedFiles());
    assertEquals(Collections.singleton(util), RequireScanner.getRequirersByModule().get("y"));
    assertEquals(Collections.singleton(index), RequireScanner.getRequirersByModule().get(util));
    // Scanning leaves a util_transpiled.js file beside util.js.
    assertTrue(dir.resolve("util_transpiled.js").toFile().isFile());
  }
}
