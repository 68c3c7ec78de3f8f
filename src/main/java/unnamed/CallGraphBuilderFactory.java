package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/** Creates JavaScript call-graph builders. */
public final class CallGraphBuilderFactory {

  /**
   * Static and shared by all builders made later; it stays null until setWorkDir is called.
   */
  private static File workDir;

  private CallGraphBuilderFactory() {
  }

  /** Sets the work directory for files the builders generate. */
  public static void setWorkDir(File dir) {
    workDir = dir;
  }

  /**
   * A builder rooted at {@code projectDir} (module names are relative to it) that starts at the main
   * files and loads only the library files (plus the mains); requires leaving them stay unresolved.
   */
  public static CallGraphBuilder create(File projectDir, Set<File> mainFiles, Set<File> libraryFiles)
      throws IOException {
    // The work directory is read when the builder is created, so a later setWorkDir leaves
    // existing builders unchanged.
    return new CallGraphBuilder(projectDir, mainFiles, libraryFiles, workDir);
  }
}
