package unnamed;

/**
 * The analysis depth. At RoughAnalysis or below there is no path search; ReflectionAnalysis adds
 * the reflection re-run of the Java analyzer.
 */
public enum AnalysisLevel {
  RoughAnalysis(1),
  ReflectionAnalysis(2);

  /**
   * The number AnalysisConfig copies into AnalysisOptions.level.
   */
  public final int level;

  AnalysisLevel(int level) {
    this.level = level;
  }
}
