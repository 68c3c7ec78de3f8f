package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks an application archive into {@code <outputDir>/out}; nested archives that are modules
 * of the application are unpacked beside their file ({@code x.war} into {@code x.war_}); jars of
 * libraries stay jars.
 */
public abstract class ArchiveExtractor {

  private final File archive;
  private final Path target;

  protected ArchiveExtractor(File archive, Path outputDir) {
    this.archive = archive;
    // Always <outputDir>/out, which is both the extraction root and the top level that nested
    // unpacking checks.
    this.target = outputDir.resolve("out");
  }

  /** Whether the nested archive entry is unpacked as part of the application. */
  protected abstract boolean unpacks(String entryName);

  /**
   * Unpacks the archive and records each class file with its class name.
   *
   * @return the extraction directory and true (freshly extracted)
   */
  public Pair<Path, Boolean> extract(Map<Path, String> classFilePaths)
      throws IOException, AnalysisException {
    // Files already present are overwritten, so extracting again refreshes the folder.
    unzip(archive, target);
    for (Path file : EntryScanner.listFiles(target)) {
      if (file.toString().endsWith(".class")) {
        // A fresh ClassIndex per file leaves the analyzer's index untouched. A null name means the
        // file is not recorded.
        String name = EntryScanner.indexClass(Files.readAllBytes(file), file, true, new ClassIndex());
        if (name != null) {
          classFilePaths.put(file, name);
        }
      }
    }
    return new Pair<>(target, true);
  }

  /** Extracts the application again when its directory is gone. */
  public void prepare(Map<String, ?> options) throws IOException {
    if (!Files.isDirectory(target)) {
      try {
        // The class names found here are discarded, and only the files are restored.
        extract(new HashMap<>());
      } catch (AnalysisException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
  }

  private void unzip(File zipFile, Path into) throws IOException, AnalysisException {
    try (ZipFile zip = new ZipFile(zipFile)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        Path out = into.resolve(entry.getName()).normalize();
        // The path is normalized before the prefix check, so an entry like "../x" is rejected
        // before any file is written.
        if (!out.startsWith(into)) {
          throw new AnalysisException("archive entry outside the target: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(out);
          continue;
        }
        // Entries may come without their directory entries, so parents are created here.
        Files.createDirectories(out.getParent());
        try (InputStream in = zip.getInputStream(entry)) {
          Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
        // Only entries of the top-level archive unpack. "mod/x.war" goes into "mod/x.war_", and
        // archives nested deeper stay files.
        if (into.equals(target) && unpacks(entry.getName())) {
          unzip(out.toFile(), out.resolveSibling(out.getFileName() + "_"));
        }
      }
    } catch (java.util.zip.ZipException e) {
      throw new AnalysisException("not an archive: " + zipFile + ": " + e.getMessage());
    }
  }
}
