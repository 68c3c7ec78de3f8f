/*
 * Runs a reachability analysis of vulnerable library elements in .jar, .war and .ear archives by
 * building a call graph for each entry class. initialize writes scope files, passes a hierarchy
 * built from one of them to ElementUtils.markReachable, loads the full scope into the shared
 * callGraphCache, and installs an EntryClassFilter that reads the same cache. extractArtifacts
 * chooses the archive handler that prepareReflectionAnalysis needs later. runAnalysis then
 * searches entry classes for each vulnerability that did not both fail and get traces, and
 * buildCallGraphFor builds or reuses a cached call graph per entry class and collects the
 * vulnerable targets it reaches.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Reflection analysis of Java archives.
 */
public class ReflectionAnalyzer extends AbstractJavaAnalyzer {

  /**
   * Built from the dependencies at the start of runAnalysis and read by the LibraryParser in
   * prepareReflectionAnalysis. The local variable of the same name in initialize does not set it.
   */
  private String classpath;

  /**
   * Package-visible because EntryClassFilter reads its class hierarchy. It also holds the loaded
   * scope, the call graphs keyed by the entry-class JSON, and the target flag for each key.
   */
  DotExporter callGraphCache;
  /**
   * Set by extractArtifacts. While it is still null, the prepare call in prepareReflectionAnalysis
   * throws, and that method returns true.
   */
  private ArchiveExtractor archiveHandler;
  private ArtifactTracker artifactTracker = new ArtifactTracker();

  public ReflectionAnalyzer(AnalysisConfig config, ProgressReporter reporter)
      throws AnalysisException {
    super(config, reporter);
    this.callGraphCache = new DotExporter();

    // The check runs after the super constructor and makes sure the cast in prepareAnalysis
    // succeeds.
    if (!(config.getSettings() instanceof PythonSettings)) {
      throw new AnalysisException("Given configuration is of wrong type");
    }
  }

  /**
   * provides a correct path for analysis.
   *
   * @param newPath path to resolve
   * @return a resolved path
   */
  @Override
  protected final Path resolvePath(final Path newPath) {
    return newPath;
  }

  /**
   * provides the settings for the analysis.
   *
   * @return analysis settings
   */
  @Override
  protected final PythonSettings prepareAnalysis() {
    return (PythonSettings) analysisConfig.getSettings();
  }

  private String scopeFilePath() {
    // Joins the output directory and the name with two separators, as in out + / + / + scopeFile
    // on Unix. scopeFileAllPath appends All to this path.
    return analysisConfig.outputDir + File.separator + File.separator + "scopeFile";
  }

  private String scopeFileAllPath() {
    return scopeFilePath() + "All";
  }

  /**
   * checks acceptance by file extension.
   *
   * @param file to accept.
   *
   * @return true if accepted, otherwise false.
   */
  @Override
  public final boolean acceptsFile(final File file) {
    final String name = file.getName();
    // The suffix test is case-sensitive, so app.JAR is rejected.
    return name.endsWith(".jar") || name.endsWith(".war") || name.endsWith(".ear");
  }

  /**
   * initialize analysis.
   *
   * @param vulnerableElements All vulnerable libraries.
   * @param pomParentPath Path of the project folder.
   * @param classpathToScan A scan-specific classpath.
   * @param entryClasses All possible package roots.
   */
  @Override
  @SneakyThrows
  public final void initialize(AnalysisVulnerabilityElements vulnerableElements, Path pomParentPath,
      String classpathToScan, Collection<String> entryClasses) {
    final ElementUtils elementUtils = new ElementUtils(scopeFilePath(), scopeFileAllPath(),
        analysisConfig.outputDir, getAnalysisResults());
    // Making the path canonical can throw IOException, which SneakyThrows lets escape without a
    // throws clause.
    final String pomParentPathStr = pomParentPath.toFile().getCanonicalPath();
    // Splits on the platform path separator, a colon on Unix and a semicolon on Windows. An empty
    // classpath yields one empty entry.
    final String[] classpath = classpathToScan.split(String.valueOf(File.pathSeparatorChar));
    ScopeFileWriter.writeScopeFile(classpathToScan, pomParentPathStr, elementUtils.scopeFilePath,
            SetOps.newHashSet(classpath));
    // Passed to appendClasspathEntries and not read again in this method.
    final HashSet<String> cleanReachableParents = new HashSet<>();
    final String scopeFileForCleanCveNotInRvi = elementUtils.outputDir +
        "/scopeFileForCleanCveNotInRvi";

    final HashSet<String> classPathSet = SetOps.newHashSet(classpath);
    final StringBuilder scopeFileNotInRviContent = new StringBuilder();
    // This second scope starts with the two Primordial lines, and appendClasspathEntries adds the
    // classpath entries after them.
    scopeFileNotInRviContent.append(
        "Primordial,Java,stdlib,none\r\nPrimordial,Java,jarFile,primordial.jar.model\r\n");

    ScopeFileWriter.appendClasspathEntries(pomParentPathStr, classPathSet, scopeFileNotInRviContent,
        classpath, cleanReachableParents);
    // Files.newBufferedWriter creates or truncates the file, and try-with-resources closes it, so
    // the scope is fully written before ScopeReader reads it below.
    try (final BufferedWriter bufferedWriter = Files.newBufferedWriter(
        Paths.get(scopeFileForCleanCveNotInRvi))) {
      bufferedWriter.write(scopeFileNotInRviContent.toString());
    }
    ElementUtils.markReachable(
            HierarchyFactory.make(ScopeReader.readScope(scopeFileForCleanCveNotInRvi,
                DotExporter.class.getClassLoader())),
        vulnerableElements, elementUtils.analysisResults, entryClasses);

    // Loads the full scope file into the shared cache, which EntryClassFilter and
    // buildCallGraphFor then read. Both assert that the cache's class hierarchy is non-null.
    callGraphCache.loadScope(scopeFileAllPath());

    entryResolver = new EntryClassFilter(this);
  }

  /**
   * filtering vulnerableElements.
   *
   * @param dependencyInfos libraries that dependencies are calculated from.
   * @param program analysis utilities.
   * @param vulnerableElements All vulnerable libraries.
   * @param entryClasses All possible package roots.
   *
   * @return filtered vulnerable elements.
   */
  @Override
  public final AnalysisVulnerabilityElements filterVulnerableElements(final
      Collection<DependencyInfo> dependencyInfos, final Utils program,
      AnalysisVulnerabilityElements vulnerableElements, final Collection<String> entryClasses) {
    return ArtifactTracker.filterElements(vulnerableElements, entryClasses,
            dependencyInfos, program);
  }

  /**
   * Parses library classes from the extracted application and installs libraryMethodFilter from
   * the result. It returns the parser's answer on whether to analyze directly, or true if any
   * exception occurs.
   */
  private boolean prepareReflectionAnalysis() {
    LibraryParser libParser = new LibraryParser(analysisConfig.outputDir, classpath,
        new File(getOutputDirectory()), callGraphCache.classHierarchy, classIndex);
    boolean analyzeDirectly;

    try {
      File f = new File(analysisConfig.getAppDir());
      // These asserts run only when assertions are enabled. An AssertionError is not an Exception,
      // so the catch below does not handle it.
      assert f.exists();
      assert f.listFiles().length > 0;
      archiveHandler.prepare(Collections.emptyMap());

      // Set before parse. libParser holds this same classIndex instance.
      classIndex.outputDirectory = getOutputDirectory();
      analyzeDirectly = libParser.parse();

      Set<String> classSet = libParser.classNames;
      Map<String, Set<String>> methodDescriptors = libParser.methodDescriptors;
      // Accepts a method only if its class was parsed and its descriptor is listed under its name.
      // For example, with run mapped to {()V}, (C, run, ()V) passes and (C, run, (I)V) fails.
      this.libraryMethodFilter =
              (className, methodName, methodDescription) -> classSet.contains(className) &&
                      methodDescriptors.containsKey(methodName) && methodDescriptors.get(methodName)
                      .contains(methodDescription);
    } catch (final Exception e) {
      analyzeDirectly = true;
      logger.safeLogInfo("EUA: Failed to extract application for reflection analysis : "
              + e.getMessage(), ReflectionAnalyzer.class);
    }
    return analyzeDirectly;
  }

  /**
   * performing the reflection analysis.
   *
   * @param vulnerableElements vulnerable elements to analyze.
   * @param result container for reflection analysis results.
   */
  @Override
  protected final void runAnalysis(final Collection<DependencyInfo> dependencies,
      final Utils program, Path artifactsDir, final AnalysisVulnerabilityElements vulnerableElements,
      final GlobalVulnerabilityAnalysisResult result) {
    // At any other analysis level, result is left unchanged.
    if (analysisConfig.analysisLevel.equals(AnalysisLevel.ReflectionAnalysis)) {
      classpath = buildPathString(dependencies, program);
      logger.safeLogInfo(":start reflection analysis:", ReflectionAnalyzer.class);
      boolean analyzeDirectly = prepareReflectionAnalysis();

      // IDs whose analysis status is anything other than SUCCESS, taken from every inner map of
      // the results.
      final Set<String> failedVulnerabilities = getAnalysisResults().values().stream()
              .flatMap(map -> map.entrySet().stream()).filter(
              entry -> !entry.getValue().equals(VulnerabilityAnalysisResult.Status.SUCCESS))
              .map(Map.Entry::getKey).collect(Collectors.toSet());

      // Trace types from the result elements that have at least one trace.
      final Set<String> vulnerabilityCves = result.getVulnerableElements().values().stream()
              .flatMap(Collection::stream).filter(ve -> !ve.getVulnerableTraces().isEmpty())
              .map(AnalysisVulnerableElement::getVulnerableTraces).flatMap(Collection::stream)
              .map(AnalysisVulnerabilityTrace::getType).collect(Collectors.toSet());

      final Set<String> vulnerabilityCvesFromRvi = vulnerableElements.getSha1ToElements()
              .values().stream().flatMap(Collection::stream)
              .map(AnalysisLibVulnerableElement::getVulnerability)
              .collect(Collectors.toSet());

      // failureSet holds every input vulnerability except those that both failed and have traces.
      // For example, input {A,B,C} with failed {B,C} and traced {C} leaves {A,B}.
      final SetOpsView commonCves = SetOps.intersection(failedVulnerabilities,
              vulnerabilityCves);
      TypeResolver.checkNotNull(vulnerabilityCvesFromRvi, "set1");
      TypeResolver.checkNotNull(commonCves, "set2");
      final SetOpsView failureSet = new DifferenceView(vulnerabilityCvesFromRvi, commonCves);

      // Run entry class analysis for each remaining vulnerability
      for (Collection<AnalysisLibVulnerableElement> es : vulnerableElements.getSha1ToElements()
              .values()) {
        Iterator<AnalysisLibVulnerableElement> iter = es.iterator();
        while (iter.hasNext()) {
          AnalysisLibVulnerableElement analysisLibVulnerableElement = iter.next();

          if (failureSet.contains(analysisLibVulnerableElement.getVulnerability())) {
            Map vulnerableSingleEntries = new HashMap<>();
            Map entryClasses = new HashMap<>();

            prepareAnalysis();

            EntryClassFinder finder = new EntryClassFinder(vulnerableSingleEntries, entryClasses,
                    90000);

            Set<String> vulnerableEntries = new HashSet<>();
            try {
              // A fresh ClassIndex replaces the shared field for each element, so any later user
              // of the field sees the index from the last search.
              classIndex = new ClassIndex();
              vulnerableEntries = finder
                      .find(artifactsDir.toString(), getEntryClasses(analysisLibVulnerableElement),
                              getOutputDirectory() + File.separator, classIndex, program,
                              entryResolver, true);
            } catch (final Exception e) {
              // analyzeDirectly is not reset for each element. Once it is set here or by
              // prepareReflectionAnalysis, it stays true for every later element.
              analyzeDirectly = true;

            }
            // Found entries are recorded and reported. When there are none, the element is marked
            // failed only in direct-analysis mode; otherwise it is left as it is.
            if (!vulnerableEntries.isEmpty()) {
              addReachableEntries(finder.getReachableEntries());
              classFilePaths.putAll(finder.getClassFilePaths());
              reportUnreachable(result, analysisLibVulnerableElement,
                      TypeResolver.copyOf(vulnerableEntries), "");
            } else if (analyzeDirectly) {
              ArtifactTracker
                      .markFailed(analysisLibVulnerableElement, getAnalysisResults());
            }
          }
        }
      }
    }
  }

  @Override
  public final int stepCount() {
    // This count is passed as totalNumberOfMainThresholds to the progress reporter, so with
    // ProgressBar the total shown is step times 5; step 3 shows 15%.
    return 5;
  }

  @Override
  public final boolean createsTempFolder() {
    return false;
  }

  /**
   * checks whether the file exists and is not empty.
   *
   * @param tempOutputFolder file to check
   */
  @Override
  public final boolean isSkipped(final File tempOutputFolder) {
    boolean isSkipped = false;
    try {
      // A file with content or a folder with entries is treated as already produced, so the step
      // is skipped; an exception just means not skipped.
      if (tempOutputFolder.exists() && (tempOutputFolder.isDirectory() ? tempOutputFolder.list().length
          : tempOutputFolder.length()) > 0) {
        isSkipped = true;
      }
    } catch (final Exception e) {
      //skip Exception
    }
    return isSkipped;
  }

  /**
   * Finds entry points for analysis' targets.
   *
   * @param vulnerableElements vulnerable elements.
   * @param scopeFileOrig scope file.
   * @param appPath application path.
   * @param artifacts extraction of the items under analysis.
   * @param classIndex index of all loaded classes.
   * @param classFilePaths class file to class name, filled by the scan.
   * @return map where key is entry point and value is set of methods.
   * @throws IOException exception.
   * @throws AnalysisException exception for analysis steps.
   */
  @Override
  public final Map<EntryPoint, Set<String>> findEntryClasses(
      final AnalysisVulnerabilityElements vulnerableElements, final String scopeFileOrig,
      final String appPath, final File artifacts, final ClassIndex classIndex,
      final Map<Path, String> classFilePaths) throws IOException, AnalysisException {

    // Generates the scope file with the static ScopeFileGenerator.generate, then scans the output
    // directory for entry classes.
    new ScopeFileGenerator();
    ScopeFileGenerator.generate(scopeFileOrig, appPath,
        analysisConfig.keepTempFiles, artifacts);

    return scanEntryClasses(classIndex, getOutputDirectory(), classFilePaths);
  }

  @Override
  public final Map<EntryPoint, Set<String>> scanEntryClasses(
      final ClassIndex classIndex, final String dir,
      final Map<Path, String> classFilePaths) {
    new EntryScanner();
    return EntryScanner.scan(dir, classIndex,
        classFilePaths);
  }

  @Override
  protected final Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraphFor
      (AnalysisLibVulnerableElement vulnerableElement, final int totalNumberOfcg,
       final float currentCg, final String entryClass, Set<String> roughPathEntries) throws IOException,
      AnalysisException, CallGraphException {
    GlobalVulnerabilityAnalysisResult vulnerableElements = new GlobalVulnerabilityAnalysisResult();
    // Clears the flag stored under this thread's name before any lookup. A flagged cache hit sets
    // it again, and it is checked after building.
    CallGraphState.setFlag(Thread.currentThread().getName(), false);
    // The percentage uses float division, so currentCg 2 of 8 gives 25.0, and a zero total gives
    // infinity or NaN instead of an exception. keepTempFiles selects newline output, and stepCount
    // supplies the threshold count.
    progressReporter.update(analysisConfig.keepTempFiles,
        currentCg / totalNumberOfcg * 100.0, stepCount());

    CallGraph callGraph;
    Set<String> setOfEntryClass = Collections.singleton(entryClass);
    Collection<Map> vulnerabilityMap = new HashSet<>();
    logger.safeLogInfo(setOfEntryClass,":try to built callGraph for setOfEntryClass:", ReflectionAnalyzer.class);

    // Call graphs are cached by the JSON form of the entry class set
    File scopeFileAll = new File(scopeFileAllPath());
    LoggerQueueSingleton loggerQueue = LoggerQueueSingleton.getInstance();
    assert callGraphCache.scope != null;
    assert callGraphCache.classHierarchy != null;
    assert scopeFileAll.exists();
    // Gson turns the one-element set into a JSON array such as ["com.x.Main"], and that string
    // keys both cache maps.
    String cacheKey = new Gson().toJson(setOfEntryClass);
    if (callGraphCache.callGraphs.containsKey(cacheKey)) {
      // targetFlags only ever receives TRUE, so the flag is restored only for graphs whose build
      // flagged the thread.
      if (callGraphCache.targetFlags.containsKey(cacheKey)
          && callGraphCache.targetFlags.get(cacheKey).booleanValue()) {
        CallGraphState.setFlag(Thread.currentThread().getName(), true);
      }
      callGraph = callGraphCache.callGraphs.get(cacheKey);
    } else {
      Iterable entrypoints = DotExporter.findEntrypoints(callGraphCache.classHierarchy,
          setOfEntryClass, loggerQueue);
      // If there are no entry points, the full scope is reloaded into the cache and the lookup is
      // retried once. A second miss logs EUA147 and throws.
      if (entrypoints == null || !entrypoints.iterator().hasNext()) {
        callGraphCache.loadScope(scopeFileAll.getCanonicalPath());
        entrypoints = DotExporter.findEntrypoints(callGraphCache.classHierarchy,
            setOfEntryClass, loggerQueue);
        if (entrypoints == null || !entrypoints.iterator().hasNext()) {
          loggerQueue.error(ErrorCode.EUA147, "", "", DotExporter.class);
          loggerQueue.infoWithDebug(": failed to load entryClasses class: "
              + setOfEntryClass.toString(), DotExporter.class);
          throw new AnalysisException(": failed to load entryClasses class: "
              + setOfEntryClass.toString());
        }
      }
      callGraph = DotExporter.buildCallGraph(callGraphCache.scope, callGraphCache.classHierarchy,
          entrypoints);
      // The graph is cached before the flag is recorded, so a later hit restores a flag raised
      // during this call.
      callGraphCache.callGraphs.put(cacheKey, callGraph);
      if (CallGraphState.isFlagged(Thread.currentThread().getName())) {
        callGraphCache.targetFlags.put(cacheKey, Boolean.TRUE);
      }
    }

    if (callGraph != null) {
      logger.safeLogInfo(setOfEntryClass,":done callGraph for  setOfEntryClass:", ReflectionAnalyzer.class);
      // For vulnerability V1 and entry com.x.Main this gives outputDir/call_graph_V1_com.x.Main
      // .dot. The file is written only when keepTempFiles is set.
      String dotPath =
              analysisConfig.outputDir + File.separator + "call_graph_" +
                      vulnerableElement.getVulnerability() + "_" + setOfEntryClass.iterator().next() + " " + ".dot";
      if (analysisConfig.keepTempFiles) {
        DotExporter.writeDot(callGraph,
                dotPath);
      }
      vulnerabilityMap.add(CallGraphTargetFinder.findTargets(callGraph, vulnerableElement, logger)
          .getVulnerableElements());
    }

    boolean hasCallGraphTarget = false;
    // At most one map is collected. Every map is appended, but only a non-empty one counts as a
    // target.
    for (Map targets : vulnerabilityMap) {
      vulnerableElements.append(targets);
      if (targets.values().size() > 0) {
        hasCallGraphTarget = true;
      }
    }
    // A flagged thread must yield a target. Without one, the call fails instead of returning
    // false.
    if (!hasCallGraphTarget && CallGraphState.isFlagged(Thread.currentThread().getName())) {
      throw new AnalysisException("missing target in callGraph");
    }

    return new Pair<>(vulnerableElements, hasCallGraphTarget);
  }

  /**
   * extract the application for recon analysis.
   *
   * @param classpathToAnalyze archive to extract.
   * @param initialOutput initial output.
   * @param options options applied in via.
   * @return A pair of output location and a flag.
   * @throws IOException .
   * @throws AnalysisException .
   */
  @Override
  public final Pair<Path, Boolean> extractArtifacts(final String classpathToAnalyze,
      final Map<Path, String> initialOutput,
      final AnalysisOptions options)
      throws IOException, AnalysisException {

    final File file = Utils.getFile(classpathToAnalyze);
    final Path output = Paths.get(analysisConfig.outputDir);
    // Only an extension equal to ear selects EarExtractor; every other archive gets JarExtractor.
    // The handler is kept for prepareReflectionAnalysis.
    archiveHandler = FileCopier.getExtension(file.getName()).equals("ear")
            ? new EarExtractor(file, output, options) :
            new JarExtractor(file, output, true, options);
    return archiveHandler.extract(initialOutput);
  }

  /**
   * provides set of entry points from a map.
   *
   * @param entryMap Map of entry points.
   * @return converts given map to set of entry points.
   */
  @Override
  protected final Set<String> toEntrySet(final Map<EntryPoint, Set<String>> entryMap) {
    // Entry-point keys are dropped and duplicate methods collapse, so {e1:{a,b}, e2:{b,c}} gives
    // {a,b,c}.
    return entryMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
  }

}
