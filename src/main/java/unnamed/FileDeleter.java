package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and deletes files.
 */
public final class FileDeleter {

  private FileDeleter() {
  }

  /** The whole file as UTF-8; a read failure is thrown unchecked. */
  public static String readFile(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Deletes a file or a folder with its content, quietly. */
  public static void delete(File fileOrDir) {
    // A symbolic link is deleted itself and never followed, so the content of a linked folder
    // stays.
    File[] children = Files.isSymbolicLink(fileOrDir.toPath()) ? null : fileOrDir.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    // The result is ignored: anything that cannot be deleted stays without notice.
    fileOrDir.delete();
  }
}
