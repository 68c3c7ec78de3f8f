package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/** Unpacks packed npm artifacts ({@code *.tgz}, as {@code npm pack} writes them) of the work directory. */
public class JsExtractor {

  /**
   * Extracts every {@code .tgz} file of the work directory into its own folder under a new temp folder
   * there.
   *
   * @return the temp folder, or null when there was nothing to extract
   */
  public Path extractJsFiles(String workDir, LoggerQueueSingleton logger) throws IOException {
    // Only direct children ending in .tgz count. A null or unreadable folder gives null.
    File[] packed = workDir == null ? null : new File(workDir).listFiles((d, n) -> n.endsWith(".tgz"));
    if (packed == null || packed.length == 0) {
      return null;
    }
    // The temp folder is created inside workDir.
    Path target = Files.createTempDirectory(new File(workDir).toPath(), "js_extracted");
    for (File archive : packed) {
      String name = archive.getName();
      // "a-1.0.tgz" goes to the folder "a-1.0".
      Path dir = target.resolve(name.substring(0, name.length() - 4));
      try (InputStream in = new GZIPInputStream(Files.newInputStream(archive.toPath()))) {
        untar(in, dir);
      } catch (IOException e) {
        // A broken archive is logged and skipped, and the others are still extracted.
        logger.safeLogInfo(": can not extract " + archive + ": " + e.getMessage(), JsExtractor.class);
      }
    }
    return target;
  }

  /** Writes the regular files of a tar stream under {@code dir}, refusing entries that leave it. */
  private static void untar(InputStream in, Path dir) throws IOException {
    byte[] header = new byte[512];
    // Stops at a short read or at a header starting with zero, the end of the archive.
    while (in.readNBytes(header, 0, 512) == 512 && header[0] != 0) {
      String name = field(header, 0, 100);
      String prefix = field(header, 345, 155);
      // The size is ASCII octal; a blank field counts as 0.
      long size = Long.parseLong(field(header, 124, 12).trim().isEmpty() ? "0" : field(header, 124, 12).trim(), 8);
      byte[] data = in.readNBytes((int) size);
      // Skips the padding to 512 bytes; for size 700 it skips 324.
      in.readNBytes((int) ((512 - size % 512) % 512));
      char type = (char) header[156];
      Path out = dir.resolve(prefix.isEmpty() ? name : prefix + "/" + name).normalize();
      // Only regular files ('0' or NUL) are written. After normalize, an entry like "../x" falls
      // outside dir and is skipped.
      if ((type == '0' || type == 0) && out.startsWith(dir)) {
        Files.createDirectories(out.getParent());
        Files.write(out, data);
      }
    }
  }

  private static String field(byte[] header, int offset, int length) {
    // A field ends at its first NUL or else at its full length.
    int end = offset;
    while (end < offset + length && header[end] != 0) {
      end++;
    }
    return new String(header, offset, end - offset, StandardCharsets.UTF_8);
  }
}
