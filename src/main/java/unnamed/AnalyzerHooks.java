/*
 * Declares two analyzer hooks: a setup call given the vulnerable elements, a project path, a
 * classpath string and entry classes, and a filter that returns a narrowed set of vulnerable
 * elements.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

public abstract interface AnalyzerHooks
{
  public abstract void initialize(AnalysisVulnerabilityElements vulnerableElements, Path projectPath, String classpathToScan, Collection<String> entryClasses);
  
  /**
   * Callers use the returned elements object; the vulnerableElements argument is input to the
   * filter.
   */
  public abstract AnalysisVulnerabilityElements filterVulnerableElements(Collection<DependencyInfo> dependencyInfos, Utils utils, AnalysisVulnerabilityElements vulnerableElements, Collection<String> entryClasses);
}
