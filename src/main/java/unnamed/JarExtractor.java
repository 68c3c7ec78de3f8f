package unnamed;

import java.io.File;
import java.nio.file.Path;

/** Extracts a jar or war; with {@code extractNested}, the wars inside it are unpacked too. */
public class JarExtractor extends ArchiveExtractor {

  private final boolean extractNested;

  public JarExtractor(File archive, Path outputDir, boolean extractNested, AnalysisOptions options) {
    super(archive, outputDir);
    this.extractNested = extractNested;
  }

  @Override
  protected boolean unpacks(String entryName) {
    // Decided by entry name alone, and only when extractNested is set; nested jars are not
    // unpacked.
    return extractNested && entryName.endsWith(".war");
  }
}
