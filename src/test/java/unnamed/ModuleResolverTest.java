/*
 * Checks ModuleResolver over the app from JsCallGraphAnalyzerTest. resolveRequire maps a requiring
 * file and a require string to a file by the nearest node_modules folder and the package's main,
 * and gives null for a core module. resolveModules collects the files on require chains from the
 * app to given vulnerable files, kept within given package roots, and records the chains that
 * getTraces returns.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.JsCallGraphAnalyzerTest.write;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.analysis.utils.LoggerQueueSingleton;

class ModuleResolverTest {

  @Test
  void resolveRequireFollowsPackageMainAndTheNearestNodeModules(@TempDir Path tmp) throws Exception {
    Path app = JsCallGraphAnalyzerTest.project(tmp);
    File liba = app.resolve(JsCallGraphAnalyzerTest.LIBA).toFile();
    // A nested libb under liba, with main.js as its main, so that liba's require of libb finds it
    // before the hoisted copy.
    Path nested = write(app, "node_modules/liba/node_modules/libb/main.js", "exports.normalize = null;");
    write(app, "node_modules/liba/node_modules/libb/package.json", "{\"main\":\"main.js\"}");

    assertEquals(liba, ModuleResolver.resolveRequire(app.resolve("index.js").toFile(), "liba"));
    assertEquals(nested.toFile(), ModuleResolver.resolveRequire(liba, "libb"));
    // From the app's index, only the hoisted libb is visible.
    assertEquals(app.resolve("node_modules/libb/index.js").toFile(),
        ModuleResolver.resolveRequire(app.resolve("index.js").toFile(), "libb"));
    // Relative requests resolve against the requiring file's folder, with .js added.
    assertEquals(liba, ModuleResolver.resolveRequire(nested.toFile(), "../../lib/index"));
    // A core module such as fs resolves to null.
    assertEquals(null, ModuleResolver.resolveRequire(liba, "fs"));
  }

  @Test
  void resolveModulesKeepsTheChainsToVulnerableFilesWithinThePackageRoots(@TempDir Path tmp) throws Exception {
    Path app = JsCallGraphAnalyzerTest.project(tmp);
    File index = app.resolve("index.js").toFile();
    File liba = app.resolve(JsCallGraphAnalyzerTest.LIBA).toFile();
    File libb = app.resolve("node_modules/libb/index.js").toFile();
    String root = app.resolve("node_modules/liba").toString();
    LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    // reset clears the static state, traces included, that resolveModules keeps between calls.
    ModuleResolver.reset();

    assertEquals(Set.of(index, liba), ModuleResolver.resolveModules(app.toString(), Set.of(liba), new ClassIndex(),
        logger, false, Set.of(root)));
    // One chain, listed from the vulnerable file back to the app's index.
    assertEquals(List.of(List.of(liba.getPath(), index.getPath())), ModuleResolver.getTraces());
    // libb's folder is not among the given roots, so nothing is kept for it.
    assertEquals(Set.of(), ModuleResolver.resolveModules(app.toString(), Set.of(libb), new ClassIndex(), logger,
        false, Set.of(root)));
    // Once libb's root is given, the chain runs index, liba, libb.
    assertEquals(Set.of(index, liba, libb), ModuleResolver.resolveModules(app.toString(), Set.of(libb),
        new ClassIndex(), logger, false, Set.of(root, app.resolve("node_modules/libb").toString())));
    // No transpiled copy of index.js is left beside it.
    assertEquals(false, new File(app.toFile(), "index_transpiled.js").exists());
  }
}
