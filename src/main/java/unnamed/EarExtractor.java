package unnamed;

import java.io.File;
import java.nio.file.Path;

/** Extracts an ear with its modules: the wars and the jars outside its {@code lib/} folder. */
public class EarExtractor extends ArchiveExtractor {

  public EarExtractor(File archive, Path outputDir, AnalysisOptions options) {
    super(archive, outputDir);
  }

  @Override
  protected boolean unpacks(String entryName) {
    // && binds tighter than ||, so a war anywhere is unpacked but a jar only at the top level.
    return entryName.endsWith(".war") || entryName.endsWith(".jar") && !entryName.contains("/");
  }
}
