package unnamed;

/**
 * Language settings of an analysis run.
 */
public abstract class AnalysisSettings {
}
