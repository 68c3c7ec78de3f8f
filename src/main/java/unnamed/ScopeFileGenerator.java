package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the scope of the extracted application: its class roots under the application loader,
 * the jars inside it under the extension loader.
 */
public class ScopeFileGenerator {

  /** The class roots extracted from each application archive (canonical path), for its scopes. */
  static final Map<String, Set<Path>> CLASS_ROOTS = new ConcurrentHashMap<>();

  /**
   * Writes {@code scopeFile} and {@code scopeFile + "All"}. When the extraction holds no class
   * root, the application jar itself is the application's entry. Both files are removed at exit
   * unless temporary files are kept.
   *
   * @throws AnalysisException when there is nothing to analyse
   */
  public static void generate(String scopeFile, String appPath, boolean keepTempFiles,
      File artifactsDir) throws IOException, AnalysisException {
    Set<Path> roots = new LinkedHashSet<>();
    Set<Path> jars = new LinkedHashSet<>();
    // Each extracted file is either a class, indexed to find its root, or a jar. Anything else is
    // skipped.
    for (Path file : EntryScanner.listFiles(artifactsDir.toPath())) {
      // A class file that cannot be indexed falls through to the jar check and, not ending in
      // .jar, is skipped.
      String name = file.toString().endsWith(".class")
          ? EntryScanner.indexClass(Files.readAllBytes(file), file, true, new ClassIndex()) : null;
      if (name != null) {
        // The linked set keeps each root once, in the order it was found.
        roots.add(EntryScanner.classRoot(file, name));
      } else if (file.toString().endsWith(".jar")) {
        jars.add(file);
      }
    }
    StringBuilder content = new StringBuilder(ScopeFileWriter.PRIMORDIAL);
    for (Path root : roots) {
      content.append(ScopeFileWriter.line("Application", root.toString()));
    }
    // Recorded under the canonical path even when the exception below follows.
    // ScopeFileWriter.appendClasspathEntries looks the roots up by this key.
    CLASS_ROOTS.put(new File(appPath).getCanonicalPath(), roots);
    if (roots.isEmpty()) {
      String app = ScopeFileWriter.line("Application", appPath);
      // line returns null unless appPath is an existing directory or .jar file.
      if (app == null) {
        throw new AnalysisException("no classes to analyse in " + appPath);
      }
      content.append(app);
    }
    for (Path jar : jars) {
      content.append(ScopeFileWriter.line("Extension", jar.toString()));
    }
    // Both files get the same content. ScopeFileWriter.writeScopeFile later overwrites the first
    // and appends extension lines to the second.
    for (String path : new String[] {scopeFile, scopeFile + "All"}) {
      Files.writeString(Paths.get(path), content, StandardCharsets.UTF_8);
      if (!keepTempFiles) {
        new File(path).deleteOnExit();
      }
    }
  }
}
