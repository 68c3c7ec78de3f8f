package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Base of the analyzers that trace from entry classes or modules to vulnerable elements through
 * call graphs (Java archives, Python projects). {@link #analyze} is the template that runs the
 * steps every such analyzer provides.
 */
public abstract class AbstractJavaAnalyzer implements AnalyzerHooks {

  protected final AnalysisConfig analysisConfig;
  /** Keeps the library methods that may be reported; replaced once the libraries are parsed. */
  protected LibraryMethodPredicate libraryMethodFilter = (c, m, d) -> true;
  protected LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
  protected final ProgressReporter progressReporter;
  protected ClassIndex classIndex = new ClassIndex();
  protected EntryResolver entryResolver;
  protected final Map<Path, String> classFilePaths = new HashMap<>();
  protected Collection<DependencyInfo> dependencies;
  /** The application path given to {@link #analyze}. */
  protected String analysisPath;
  /** The classes or modules on the rough paths found so far. */
  protected final Set<String> reachableEntries = new HashSet<>();

  /**
   * Maps each library sha1 to its vulnerabilities and their status. It is cleared at the start of
   * each analyze call.
   */
  private final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> analysisResults =
      new HashMap<>();
  private Pair<Path, Boolean> artifacts;

  protected AbstractJavaAnalyzer(AnalysisConfig analysisConfig, ProgressReporter progressReporter) {
    this.analysisConfig = analysisConfig;
    this.progressReporter = progressReporter;
  }

  /**
   * Runs the analysis of the application against the vulnerable elements.
   *
   * @return the traces found and the status per library and vulnerability
   */
  public final Pair<GlobalVulnerabilityAnalysisResult,
      Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> analyze(
      Collection<DependencyInfo> libraries, String appPath,
      AnalysisVulnerabilityElements vulnerabilityElements, AnalysisOptions options,
      Collection<DependencyInfo> dependencyTree, Utils utils)
      throws IOException, URISyntaxException {
    // Resets all state from a previous run first, so one analyzer instance can be reused.
    dependencies = dependencyTree;
    analysisPath = appPath;
    progressReporter.reset();
    analysisResults.clear();
    // Every input vulnerability starts as SUCCESS. Only failures overwrite it later.
    ArtifactTracker.initStatuses(vulnerabilityElements, analysisResults);
    // While artifacts is null, getOutputDirectory returns <outputDir>/out, and the next line
    // relies on that.
    artifacts = null;
    classFilePaths.clear();
    reachableEntries.clear();
    classIndex = new ClassIndex();
    classIndex.classpath = buildPathString(dependencies, utils);
    prepareAnalysis();
    GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
    try {
      // Once the folder counts as skipped, it is reused with the flag false. It then keeps
      // resolving to <outputDir>/out and is never deleted below.
      File extractTo = new File(getOutputDirectory());
      artifacts = isSkipped(extractTo) ? new Pair<>(extractTo.toPath(), false)
          : extractArtifacts(appPath, classFilePaths, options);
      // Five advances in all, matching stepCount, which is 5 by default.
      progressReporter.advance(analysisConfig.keepTempFiles, stepCount());
      // From here on this is the extraction folder when it was freshly extracted.
      classIndex.outputDirectory = getOutputDirectory();
      Map<EntryPoint, Set<String>> entryMap = findEntryClasses(vulnerabilityElements,
          analysisConfig.outputDir + File.separator + File.separator + "scopeFile", appPath,
          new File(getOutputDirectory()), classIndex, classFilePaths);
      progressReporter.advance(analysisConfig.keepTempFiles, stepCount());
      Set<String> entrySet = toEntrySet(entryMap);
      initialize(vulnerabilityElements, resolvePath(Paths.get(appPath)),
          buildPathString(dependencies, utils), entrySet);
      progressReporter.advance(analysisConfig.keepTempFiles, stepCount());
      AnalysisVulnerabilityElements filtered =
          filterVulnerableElements(dependencies, utils, vulnerabilityElements, entrySet);
      progressReporter.advance(analysisConfig.keepTempFiles, stepCount());
      traceElements(filtered, utils, result);
      progressReporter.advance(analysisConfig.keepTempFiles, stepCount());
    } catch (AnalysisException e) {
      // The cause is kept. Any failure in this block skips runAnalysis and the folder deletion
      // below.
      throw new IOException(e.getMessage(), e);
    }
    if (isEnabled()) {
      runAnalysis(dependencies, utils, artifacts.first, vulnerabilityElements, result);
    }
    // Only a freshly extracted folder is deleted, and only when the debug flag does not ask to
    // keep temp files.
    if (createsTempFolder() && artifacts.second && !analysisConfig.keepTempFiles) {
      FileDeleter.delete(artifacts.first.toFile());
    }
    // The returned map is the analyzer's own, so the next analyze call clears it.
    return new Pair<>(result, getAnalysisResults());
  }

  /** Per element, the rough search for entries, then one call graph per entry. */
  private void traceElements(AnalysisVulnerabilityElements filtered, Utils utils,
      GlobalVulnerabilityAnalysisResult result) {
    // Counts elements across all libraries. The done counter passed as the current index runs from
    // 0 to total - 1.
    int total = filtered.getSha1ToElements().values().stream().mapToInt(Collection::size).sum();
    int done = 0;
    for (Collection<AnalysisLibVulnerableElement> els : filtered.getSha1ToElements().values()) {
      for (AnalysisLibVulnerableElement el : els) {
        try {
          EntryClassFinder finder = new EntryClassFinder(new HashMap<>(), new HashMap<>(), 90000);
          Set<String> entries = finder.find(artifacts.first.toString(), getEntryClasses(el),
              getOutputDirectory() + File.separator, classIndex, utils, entryResolver, false);
          // Entries accumulate across elements, and the live set goes to every later call graph.
          addReachableEntries(finder.getReachableEntries());
          classFilePaths.putAll(finder.getClassFilePaths());
          boolean reached = false;
          for (String entry : entries) {
            Pair<GlobalVulnerabilityAnalysisResult, Boolean> r =
                buildCallGraphFor(el, total, done, entry, reachableEntries);
            result.append(r.first.getVulnerableElements());
            // The element counts as reached if any single entry's call graph reaches it.
            reached |= r.second;
          }
          // With no entries nothing is reported, and the status stays SUCCESS.
          if (!entries.isEmpty() && !reached) {
            reportUnreachable(result, el, entries, "");
          }
        } catch (AnalysisException | CallGraphException | ClassLoadException | IOException e) {
          logger.safeLogInfo("analysis of " + el.getVulnerability() + " failed: " + e.getMessage(),
              AbstractJavaAnalyzer.class);
          ArtifactTracker.markFailed(el, getAnalysisResults());
        }
        // Counted even after a failure, so progress still advances.
        done++;
      }
    }
  }

  /** The directory the application is extracted into, or {@code <outputDir>/out}. */
  protected String getOutputDirectory() {
    // With outputDir "/w" and nothing freshly extracted, this gives "/w/out".
    return artifacts != null && artifacts.second ? artifacts.first.toString()
        : Paths.get(analysisConfig.outputDir, "out").toString();
  }

  /** The status per library sha1 and vulnerability. */
  protected Map<String, Map<String, VulnerabilityAnalysisResult.Status>> getAnalysisResults() {
    return analysisResults;
  }

  /** The same map as {@link #getAnalysisResults()}. */
  protected Map<String, Map<String, VulnerabilityAnalysisResult.Status>>
      getLibToVulnerabilitiesNoMatches() {
    // This is the same live map, not a copy.
    return analysisResults;
  }

  protected void addReachableEntries(Collection<String> entries) {
    reachableEntries.addAll(entries);
  }

  /**
   * Records the element's methods that exist in the parsed libraries as analysed without a trace.
   *
   * @param entries the entries whose call graphs did not reach the element
   * @param location prefix of the reported element names, empty for none
   */
  protected void reportUnreachable(GlobalVulnerabilityAnalysisResult result,
      AnalysisLibVulnerableElement el, Set<String> entries, String location) {
    for (VulnerableElement ve : el.getElements()) {
      String element = ve.getElement();
      String className = ElementUtils.classOf(element);
      // For "pkg.Cls.m(I)V": className is "pkg.Cls", method is "m(I)V" and methodName is "m". A
      // null className skips the element.
      String method = className == null ? null : element.substring(className.length() + 1);
      // The default filter accepts everything until the libraries are parsed.
      if (className != null && libraryMethodFilter.test(className, methodName(method), method)) {
        result.add(el.getSha1(), new AnalysisVulnerableElement(location + element));
      }
    }
    // Logged even when no element passed the filter.
    logger.safeLogInfo(entries, ":no trace from entries to " + el.getVulnerability() + ":",
        AbstractJavaAnalyzer.class);
  }

  /**
   * Cuts at the first parenthesis: "m(I)V" gives "m". A name without one is returned unchanged.
   */
  private static String methodName(String methodPart) {
    int paren = methodPart.indexOf('(');
    return paren < 0 ? methodPart : methodPart.substring(0, paren);
  }

  /** The system paths of the dependency tree, joined by the path separator. */
  protected String buildPathString(Collection<DependencyInfo> libraries, Utils utils) {
    // distinct drops a jar listed under two sha1s. With ":" as the path separator the result looks
    // like "a.jar:b.jar".
    return utils.mapBySha1(libraries).values().stream().map(File::getPath).distinct()
        .collect(Collectors.joining(File.pathSeparator));
  }

  /** The classes declaring the element's methods ({@code pkg.Class.method[(desc)]}). */
  protected Set<String> getEntryClasses(AnalysisLibVulnerableElement el) {
    Set<String> classes = new HashSet<>();
    for (VulnerableElement ve : el.getElements()) {
      // Elements without a derivable class are left out.
      if (ElementUtils.classOf(ve.getElement()) != null) {
        classes.add(ElementUtils.classOf(ve.getElement()));
      }
    }
    return classes;
  }

  protected abstract Path resolvePath(Path path);

  protected abstract AnalysisSettings prepareAnalysis();

  public abstract boolean acceptsFile(File file);

  protected abstract void runAnalysis(Collection<DependencyInfo> libraries, Utils utils,
      Path artifacts, AnalysisVulnerabilityElements elements,
      GlobalVulnerabilityAnalysisResult result);

  /** The number of progress steps of one analysis. */
  public int stepCount() {
    // Overriding getAnalysisLevel also changes the progress step count.
    return getAnalysisLevel();
  }

  public int getAnalysisLevel() {
    return 5;
  }

  public boolean createsTempFolder() {
    return true;
  }

  /** Whether {@link #runAnalysis} runs after the call graphs. */
  public boolean isEnabled() {
    return true;
  }

  /** Whether the extraction into the given folder has already been done. */
  public abstract boolean isSkipped(File folder);

  public abstract Map<EntryPoint, Set<String>> findEntryClasses(
      AnalysisVulnerabilityElements elements, String scopeFile, String appPath, File artifactsDir,
      ClassIndex classIndex, Map<Path, String> classFilePaths)
      throws IOException, AnalysisException;

  public abstract Map<EntryPoint, Set<String>> scanEntryClasses(ClassIndex classIndex, String dir,
      Map<Path, String> classFilePaths);

  /**
   * Returns the traces and whether this entry reached the element. roughPathEntries is the live,
   * growing set.
   */
  protected abstract Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraphFor(
      AnalysisLibVulnerableElement element, int total, float current, String entryClass,
      Set<String> roughPathEntries)
      throws IOException, AnalysisException, CallGraphException, ClassLoadException;

  public abstract Pair<Path, Boolean> extractArtifacts(String appPath,
      Map<Path, String> classFilePaths, AnalysisOptions options)
      throws IOException, AnalysisException;

  protected abstract Set<String> toEntrySet(Map<EntryPoint, Set<String>> entryMap);
}
