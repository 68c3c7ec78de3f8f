package unnamed;

import java.io.File;

/**
 * The configuration of one analysis run. The last one created is the run's configuration that
 * {@link VulnerableClassChecker} reads.
 */
public class AnalysisConfig {

  /**
   * Volatile, so every thread reads the configuration constructed last.
   */
  private static volatile AnalysisConfig current;

  /** The per-run work directory. */
  public final String outputDir;
  /** The debug flag: keep temp files, write call-graph DOT files, progress as full lines. */
  public final boolean keepTempFiles;
  public final AnalysisLevel analysisLevel;
  /** The options handed to the analyzer; their level is the analysis level. */
  public final AnalysisOptions options;
  private final AnalysisSettings settings = new PythonSettings();
  private final String appDir;

  public AnalysisConfig(String outputDir, boolean keepTempFiles, AnalysisLevel analysisLevel, String appPath) {
    this.outputDir = outputDir;
    this.keepTempFiles = keepTempFiles;
    this.analysisLevel = analysisLevel;
    // Copied once, so a later change to options.level does not change analysisLevel.
    this.options = new AnalysisOptions(analysisLevel.level);
    File app = new File(appPath).getAbsoluteFile();
    // A relative path is resolved against the working directory first. "/p/app.jar" gives "/p" and
    // "/p/proj" stays "/p/proj".
    this.appDir = (app.isDirectory() ? app : app.getParentFile()).getPath();
    // Constructing any further configuration replaces this one for every reader of current().
    current = this;
  }

  /** The configuration created last, or null. */
  public static AnalysisConfig current() {
    return current;
  }

  public AnalysisSettings getSettings() {
    return settings;
  }

  /** The application directory: the project path if a directory, else its parent. */
  public String getAppDir() {
    return appDir;
  }

  /** The label of the run, the application directory. */
  public String getLabel() {
    return appDir;
  }
}
