package unnamed;

import java.io.Serializable;

/**
 * Options that steer extraction and analysis; the same object is {@link AnalysisConfig#options}
 * and the options handed to the analyzer.
 */
public class AnalysisOptions implements Serializable {

  /** The analysis level, see {@link AnalysisLevel#level}. */
  public int level;

  /**
   * The level is public and mutable, so it can come to differ from AnalysisConfig.analysisLevel.
   */
  public AnalysisOptions(int level) {
    this.level = level;
  }
}
