package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** File-name and archive-copy helpers. */
public final class FileCopier {

  private FileCopier() {
  }

  /** The extension of the file name without the dot, empty when there is none. */
  public static String getExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    // A dot in a directory name counts too: "a.tar.gz" gives "gz", and "dir.v/file" gives
    // "v/file".
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }

  /**
   * Copies the jar entries whose names the filter accepts into {@code targetDir}, keeping their
   * paths; returns {@code targetDir}, the root of the copied tree.
   */
  public static Path extractFiles(String jarPath, Predicate<String> filter, Path targetDir)
      throws IOException {
    try (ZipFile zip = new ZipFile(jarPath)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // Entries whose normalized path leaves targetDir, for example through "..", are skipped.
        Path out = targetDir.resolve(entry.getName()).normalize();
        if (entry.isDirectory() || !filter.test(entry.getName()) || !out.startsWith(targetDir)) {
          continue;
        }
        // Parents are created here because directory entries are skipped and may be missing.
        Files.createDirectories(out.getParent());
        try (InputStream in = zip.getInputStream(entry)) {
          // Existing files are overwritten, so of two entries with the same name the later one
          // wins.
          Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    return targetDir;
  }
}
