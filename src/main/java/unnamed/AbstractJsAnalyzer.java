package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Base of the npm analyzers: the configuration, progress output, the status map (sha1 to
 * vulnerability to status) and the analysis contract shared with the Java analyzers.
 */
public abstract class AbstractJsAnalyzer {

  /**
   * Nothing in this class assigns it, so it stays null until a subclass does.
   */
  protected Collection<DependencyInfo> dependencies;
  protected AnalysisConfig config;
  protected ProgressReporter progressReporter;
  /**
   * Keyed by library sha1, then vulnerability. Nothing in this class clears it between runs.
   */
  private final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusMap = new HashMap<>();

  protected AbstractJsAnalyzer(AnalysisConfig config, ProgressReporter progressReporter) {
    this.config = config;
    this.progressReporter = progressReporter;
  }

  /** The status of each analysed library (sha1) and vulnerability. */
  public Map<String, Map<String, VulnerabilityAnalysisResult.Status>> getStatusMap() {
    // Returns the live map, so callers see later updates and their own changes land in it.
    return statusMap;
  }

  /** Whether this analyzer handles the project at the path. */
  public abstract boolean acceptsFile(File file);

  /** Analyses the project at {@code appPath} and returns the result with the status map. */
  public abstract Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> analyze(
      Collection<DependencyInfo> dependencies, String appPath, AnalysisVulnerabilityElements vulnerabilityElements,
      AnalysisOptions options, Collection<DependencyInfo> dependencyTree, Utils utils)
      throws IOException, URISyntaxException;

  /** Adds the rough traces of an element to an empty result. */
  public abstract void addTraces(AnalysisLibVulnerableElement vLibrary, String topPackage,
      Map<String, Collection<AnalysisVulnerableElement>> vulnerabilityTraces, String sha1Key, VulnerableElement e);

  public abstract int getAnalysisDepth();

  public abstract boolean isCallGraphEnabled();

  public abstract boolean hasContent(File file);

  /** Marks every vulnerability of the input as analysed successfully until found otherwise. */
  public abstract void initStatusMap(AnalysisVulnerabilityElements vulnerabilityElements);
}
