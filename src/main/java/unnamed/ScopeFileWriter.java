package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes WALA scope files: lines {@code Loader,Java,jarFile|binaryDir,<path>} (CRLF) after the
 * two Primordial lines of the JDK.
 */
public final class ScopeFileWriter {

  /**
   * Every scope starts with these JDK entries. They end in CRLF like all other lines, which the
   * duplicate check in writeScopeFile relies on.
   */
  static final String PRIMORDIAL =
      "Primordial,Java,stdlib,none\r\nPrimordial,Java,jarFile,primordial.jar.model\r\n";

  private ScopeFileWriter() {
  }

  /**
   * Writes the scope of the project and the class-path entries (application loader), and adds the
   * class-path entries to the "All" scope beside it (written by {@link ScopeFileGenerator}) under
   * the extension loader, so that library code counts as library code in the call graphs.
   */
  public static void writeScopeFile(String classpath, String projectPath, String scopeFilePath,
      Set<String> classpathEntries) throws IOException {
    StringBuilder content = new StringBuilder(PRIMORDIAL);
    // Entries that are neither a directory nor a .jar file are dropped later by line.
    String[] entries = classpath.split(File.pathSeparator);
    // The parent directories collected here are discarded.
    appendClasspathEntries(projectPath, classpathEntries, content, entries, new HashSet<>());
    Files.writeString(Paths.get(scopeFilePath), content, StandardCharsets.UTF_8);
    Path all = Paths.get(scopeFilePath + "All");
    // Only when ScopeFileGenerator has written the All scope beside it; otherwise no All file is
    // created.
    if (Files.exists(all)) {
      String allContent = Files.readString(all, StandardCharsets.UTF_8);
      StringBuilder extension = new StringBuilder();
      for (String entry : entries) {
        String line = line("Extension", entry);
        // Matching ",<path>\r\n" skips entries the All scope already lists under any loader, so
        // repeated calls add no duplicates.
        if (classpathEntries.contains(entry) && line != null && !allContent.contains("," + entry + "\r\n")) {
          extension.append(line);
        }
      }
      // Appending an empty builder leaves the file unchanged.
      Files.writeString(all, extension, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }
  }

  /**
   * Appends application lines for the project (the class roots extracted from it, else the project
   * jar or directory) and for each class-path entry in {@code classpathEntries} that exists;
   * collects the parent directories of the added entries.
   */
  public static void appendClasspathEntries(String projectPath, Set<String> classpathEntries,
      StringBuilder content, String[] classpath, Set<String> reachableParents) {
    // Keyed by canonical path in ScopeFileGenerator. A projectPath given in another form finds no
    // roots, and the project itself is used.
    Set<Path> roots = ScopeFileGenerator.CLASS_ROOTS.getOrDefault(projectPath, Set.of());
    for (Path root : roots) {
      content.append(line("Application", root.toString()));
      reachableParents.add(root.getParent().toString());
    }
    String project = line("Application", projectPath);
    if (roots.isEmpty() && project != null) {
      content.append(project);
      reachableParents.add(new File(projectPath).getParent());
    }
    for (String entry : classpath) {
      String line = line("Application", entry);
      // The project is skipped because it was added above, either as itself or through its roots.
      if (classpathEntries.contains(entry) && line != null && !entry.equals(projectPath)) {
        content.append(line);
        reachableParents.add(new File(entry).getParent());
      }
    }
  }

  /** The scope line of a class directory or jar, null for anything else. */
  static String line(String loader, String path) {
    File file = new File(path);
    // Directories are accepted whatever their name; files only with the .jar suffix.
    if (file.isDirectory()) {
      return loader + ",Java,binaryDir," + path + "\r\n";
    }
    return file.isFile() && path.endsWith(".jar") ? loader + ",Java,jarFile," + path + "\r\n" : null;
  }
}
