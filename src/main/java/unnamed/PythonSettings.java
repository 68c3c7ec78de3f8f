package unnamed;

/**
 * The settings the Java-family analyzers require.
 */
public class PythonSettings extends AnalysisSettings {
}
