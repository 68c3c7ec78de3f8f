package unnamed;

import lorlerix.analysis.server.FrameworkClassToBeAnalyzedChecker;

/**
 * The local (TESTING) provider of the analysis options: the options of the run's configuration.
 */
public class VulnerableClassChecker extends FrameworkClassToBeAnalyzedChecker {

  /** Throws {@link IllegalStateException} when no configuration has been created. */
  public VulnerableClassChecker() {
    super();
    // Read once here, so a configuration created later does not reach this checker.
    AnalysisConfig config = AnalysisConfig.current();
    if (config == null) {
      throw new IllegalStateException("No analysis configuration");
    }
    vulnerableClassesCallers = config.options;
  }
}
