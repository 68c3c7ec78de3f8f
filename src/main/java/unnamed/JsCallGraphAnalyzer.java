/*
 * Finds whether vulnerable code in a Node.js project's dependencies can be reached from the
 * project's own code, and records the call paths that reach it. analyze first rewrites each
 * dependency's system path to a shared package root, then maps each vulnerable library to the
 * dependency chains (traces) that lead to it. analyzeElement handles one library at a time: it
 * resolves the files the trace involves, picks main files inside the app, builds a time-bounded
 * call graph per main, and hands it to analyzeSources. analyzeSources pre-checks reachability by
 * node name, runs PathFinder, and turns each path into an invocation trace that buildTraces adds
 * to the global result. Helpers report failure through the instance fields callGraphFailed and
 * targetMissing, and through static maps in CallGraphState and JsAstParser that are keyed by
 * thread name. Worker threads therefore carry the calling thread's name so that those flags can be
 * found again.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableJavaScriptElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * One instance keeps its graph, reachability, missing-target and dot-path caches across every
 * library and trace of a run. The class never clears these maps, so only a new instance starts
 * with them empty.
 */
public class JsCallGraphAnalyzer extends AbstractJsAnalyzer {

	/**
	 * Uses the same key as callGraphCache and holds the missing-target names recorded when that
	 * graph's build failed. A cache hit replays them into JsAstParser.threadErrors.
	 */
	private Map<String, Set<String>> missingTargets = new HashMap<>();
	/**
	 * Written by buildGraphCached and logCallGraphError, reset by analyzeElement just before each
	 * build and read right after it. analyzeElement also has a local variable of the same name
	 * that gathers these values across all mains and traces.
	 */
	private boolean callGraphFailed;
	private DotExporter dotExporter = new DotExporter();
	/**
	 * The key is the JSON of the main file followed by the JSON of the file set. A null value
	 * means the build for that key failed, and it is still cached so the failure is not retried.
	 */
	private Map<String, CallGraph> callGraphCache = new HashMap<>();
	/**
	 * Filled only when temp files are kept. It is read only to log the dot file of a cache hit.
	 */
	private Map<String, String> dotFilePaths = new HashMap<>();
	/**
	 * Set in analyze and read by addTraces to tell application calls from extension calls.
	 */
	private File appFile;
	/**
	 * Set to true by resolveVulnerableFile just before it throws, and reset for each vulnerable
	 * dependency in analyzeElement. While it is true, the catch in analyzeElement skips its error
	 * log.
	 */
	private boolean targetMissing;
	/**
	 * Maps a source file name to the encoded destination key and then to the name-scan result.
	 * Entries are reused for any later graph that is checked with the same two strings.
	 */
	private Map<String, Map<String, Boolean>> reachabilityCache = new HashMap<>();
	private LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
	/**
	 * Handed the library's start time, a message and 240000 ms before every path search in
	 * analyzeElement.
	 */
	private ArtifactTracker timeoutGuard = new ArtifactTracker();

	// installs the JavaScript hook
	static {
		// Runs once when the class is loaded, before any instance exists, and replaces whatever
		// hook AnalysisHooks.jsHook held.
		AnalysisHooks.jsHook = new JsAnalysisHook();
	}

	public JsCallGraphAnalyzer(AnalysisConfig config, ProgressReporter progressReporter) {
		super(config, progressReporter);
	}

	@Override
	public boolean acceptsFile(File file) {
		// Matches by suffix, so a file named "my-package.json" is accepted too. A directory is
		// accepted only when it directly contains a package.json file.
		return (file.getName().endsWith("package.json") || (file.isDirectory() && Paths
				.get(file.getPath(), "package.json").toFile().exists()));
	}

	@Override
	public Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> analyze(
			Collection<DependencyInfo> dependencies, String appPath, AnalysisVulnerabilityElements vulnerabilityElements,
			AnalysisOptions options, Collection<DependencyInfo> dependencyTree, Utils utils)
			throws IOException, URISyntaxException {

		// The inherited dependencies field receives the full tree; the dependencies parameter is
		// only logged below.
		this.dependencies = dependencyTree;

		// Rewrites system paths inside the tree in place. This must run before mapElementsToTraces
		// so that traces and files use the resolved package roots.
		resolvePackageRoots(new File(appPath), dependencyTree);
		logger.safeLogInfo(dependencies, ": dependencies without conflicts In SystemPath:",
				JsCallGraphAnalyzer.class);
		// Extracted files go under config.outputDir. The returned base directory is deleted at the
		// end unless temp files are kept.
		Path baseDir = new JsExtractor().extractJsFiles(this.config.outputDir, logger);
		logger.safeLogInfo(": start javascript analysis", JsCallGraphAnalyzer.class);

		File appFile = new File(appPath);
		File appDirectory = appFile.getAbsoluteFile();
		if (!appDirectory.isDirectory()) {
			appDirectory = appDirectory.getParentFile();
		}
		// This static holder is shared and is overwritten by every analyze call.
		AppDirectoryHolder.directory = appDirectory;
		logger.safeLogInfo(" appdir: " + appDirectory, JsCallGraphAnalyzer.class);
		logger.safeLogInfo(" app: " + appFile, JsCallGraphAnalyzer.class);
		GlobalVulnerabilityAnalysisResult globalVulnerabilityAnalysisResult = new GlobalVulnerabilityAnalysisResult();

		// Each library element maps to the chains of dependencies, root first, that end at a
		// dependency with the same artifact id. The list can be empty.
		Map<AnalysisLibVulnerableElement, List<List<DependencyInfo>>> vulnerableDependencyInfos = mapElementsToTraces(
				this.dependencies, vulnerabilityElements);

		Set<AnalysisLibVulnerableElement> vulnerabilityElementSet = new HashSet<>(
				vulnerableDependencyInfos.keySet());
		logger.infoInNewFile(vulnerableDependencyInfos, "vulnerableDepInfos.json", vulnerableDependencyInfos.getClass(), AbstractJsAnalyzer.class);

		this.appFile = new File(appPath);
		// Only libraries with at least one element are counted, because only they are processed
		// below. If the count is zero the loop does nothing, so the progress ratio is never
		// computed.
		long totalVulnerabilities = vulnerabilityElementSet.stream().filter(this::hasElements).count();
		// A double, so the progress ratio in analyzeElement uses floating division.
		double processedVulnerabilities = 0;


		for (AnalysisLibVulnerableElement library : vulnerabilityElementSet) {
			if (hasElements(library)) {
				// Incremented before the call, so the first library reports 1 of total. With 4
				// libraries the reported progress is 25, 50, 75 and 100 percent.
				processedVulnerabilities++;
				analyzeElement(appPath, appFile, appDirectory,
						globalVulnerabilityAnalysisResult, vulnerableDependencyInfos.get(library), library,
						totalVulnerabilities, processedVulnerabilities);
			}
		}

		logger.safeLogInfo(globalVulnerabilityAnalysisResult, " result:", JsCallGraphAnalyzer.class);

		if (!config.keepTempFiles) {
			if (baseDir != null && baseDir.toFile().exists()) {
				FileDeleter.delete(baseDir.toFile());
			}
		}

		// The status map has been updated by the ArtifactTracker calls made during the run.
		return new Pair<>(globalVulnerabilityAnalysisResult, getStatusMap());
	}

	private boolean hasElements(AnalysisLibVulnerableElement library) {
		if (library.getElements().size() == 0) {
			return false;
		}
		return true;
	}

	private void analyzeElement(String appPath, File appFile, File appDirectory,
								GlobalVulnerabilityAnalysisResult vResult,
								List<List<DependencyInfo>> traces, AnalysisLibVulnerableElement vLibrary,
								long totalVulnerabilities, double processedVulnerabilities) {

		// Called once per library, before any of its traces. addTraces later reads
		// ModuleResolver's traces statically.
		ModuleResolver.reset();
		// One start time covers the whole library, so the timeout check counts time spent over all
		// of its traces and mains.
		Long start = Instant.now().toEpochMilli();
		// Stays true once any build or search for this library fails. Together with isCalled, it
		// decides at the end whether an empty result is recorded.
		boolean callGraphFailed = false;
		boolean isCalled = false;
		logger.safeLogInfo(vLibrary, "-------------:work on  :", JsCallGraphAnalyzer.class);
		logger.safeLogInfo(traces, "    VIA: lists of vulnerable vulnerableDependencyInfos traces:",
				ModuleResolver.class);
		// Incremented before use, so the first trace gets 2. The value only becomes the numeric
		// suffix of dot file names.
		int key = 1;
		for (List<DependencyInfo> trace : traces) {
			try {
				// Caps the shared AST cache by clearing it whenever a trace starts with more than
				// 10000 entries.
				if (JsAstParser.astCache.size() > 10000) {
					JsAstParser.astCache.clear();
				}
				key++;
				logger.safeLogInfo(trace, "    VIA: trace vulnerable vulnerableDependencyInfos:",
						ModuleResolver.class);
				// Returns null when module resolution failed; the check below then skips the
				// trace.
				Set<File> filesInvolvedInTrace = collectTraceFiles(appPath, vResult, vLibrary, trace);
				logger.safeLogInfo(filesInvolvedInTrace, "    VIA:filesInvolvedInTrace:",
						ModuleResolver.class);
				Set<File> sources = toSourceFiles(trace);

				// Keeps the dependencies in this trace whose sha1 equals the library's sha1.
				List<DependencyInfo> vulnerableDependencyInfos = trace.stream()
						.filter(dependencyInfo -> dependencyInfo.getSha1().equals(vLibrary.getSha1()))
						.collect(Collectors.toList());

				// Checks that some source file lies under a vulnerable package's folder. For app
				// /proj and system path /proj/node_modules/lodash/package.json, the relative
				// location is "node_modules/lodash/", which /proj/node_modules/lodash/index.js
				// contains.
				boolean sourcesExists = false;
				for (DependencyInfo vulnerableDependencyInfo : vulnerableDependencyInfos) {
					File tempNodePackageDir = new File(vulnerableDependencyInfo.getSystemPath());
					String tempPackageJsonLocation = appDirectory.toURI()
							.relativize(tempNodePackageDir.getParentFile().toURI()).getPath();
					for (File file : sources) {
						String tempParentPath = file.getPath();
						// Backslashes become forward slashes on both sides, so that Windows paths
						// compare with the URI-style relative location.
						if (file.getPath().contains("\\")) {
							tempParentPath = file.getPath().replace("\\", "/");
						}
						if (tempPackageJsonLocation.contains("\\")) {
							tempPackageJsonLocation = tempPackageJsonLocation.replace("\\", "/");
						}
						if (tempParentPath.contains(tempPackageJsonLocation)) {
							sourcesExists = true;
							break;
						}
					}
				}
				// The trace is skipped entirely when no source matches or when no files were
				// resolved.
				if (sourcesExists && (filesInvolvedInTrace != null && filesInvolvedInTrace.size() != 0)) {
					// Mains are the involved files that lie inside the app.
					Set<File> mains = filesInvolvedInTrace.stream()
							.filter(f -> ModuleResolver.isInApp(new File(appPath), f))
							.collect(Collectors.toSet());

					List<File> mainsFiles;
					if (mains.size() > 0) {
						LinkedList<File> orderedMains = FileListUtil.toLinkedList(mains);
						// A missing project main throws AnalysisException. The Throwable catch
						// below turns this into a failed trace.
						File projectMain = getMainFile(appPath);
						if (projectMain == null || !projectMain.exists()) {
							LoggerQueueSingleton.getInstance().error(ErrorCode.EUA250, appPath, "",
									MainFileResolver.class);
							throw new AnalysisException("VIA: project:" + appPath + "does not have main file");
						}
						// the project's own main file is always analyzed last
						if (!mains.contains(projectMain)) {
							orderedMains.addLast(projectMain);
						}
						mainsFiles = orderedMains;
					} else {
						// Reached only when mains is empty, so this list is empty and the loop
						// below runs zero times.
						mainsFiles = FileListUtil.toLinkedList(mains);
					}
					// Files that no longer exist are dropped before any graph is built for them.
					mainsFiles = mainsFiles.stream().filter(File::exists).collect(Collectors.toList());
					logger.safeLogInfo(mains, "    VIA:mains:", ModuleResolver.class);

					for (File currentMain : mainsFiles) {
						logger.safeLogInfo("      :currentMain :" + currentMain.getCanonicalPath(),
								JsCallGraphAnalyzer.class);
						// Resetting the field here means the value read after the build reflects
						// only this main.
						this.callGraphFailed = false;
						CallGraph cg = buildCallGraphForMain(appPath, vResult, vLibrary, key, filesInvolvedInTrace,
								currentMain);
						// Adds the field to the local flag, which decides after all traces
						// whether an empty result is recorded.
						callGraphFailed |= this.callGraphFailed;
						// A null graph has already been given an empty result by
						// buildCallGraphForMain, so this main is skipped.
						if (cg == null) {
							continue;
						}
						// Maps each element name to whether analyzeSources processed it without an
						// exception. It is shared by every vulnerable dependency of this main.
						Map<String, Boolean> libraryMethods = new HashMap<>();
						vulnerableDependencyInfos = trace.stream()
								.filter(dependencyInfo -> dependencyInfo.getSha1().equals(vLibrary.getSha1()))
								.collect(Collectors.toList());
						for (DependencyInfo vulnerableDependencyInfo : vulnerableDependencyInfos) {
							// Example: with 3 of 12 libraries processed, this reports 25.0.
							progressReporter.update(config.keepTempFiles, (processedVulnerabilities / totalVulnerabilities) * 100, 10);
							// Cleared so that a missing file seen for an earlier dependency does
							// not silence this one's error log.
							targetMissing = false;

							String relevantPath = vulnerableDependencyInfo.getSystemPath();
							// A package.json system path is turned into its package folder, which
							// becomes the base for the vulnerable file lookup.
							if (StringUtils.isNotBlank(relevantPath)) {
								File tempPackageJson = new File(relevantPath);
								if (tempPackageJson.isFile()) {
									tempPackageJson = new File(relevantPath);
									relevantPath = tempPackageJson.getParent();
								}
								File tempNodePackageDir = new File(relevantPath);
								LineNumberElement source = new LineNumberElement(appDirectory,
										currentMain, new HashSet<>(), 0, Integer.MAX_VALUE);
								boolean success = false;
								try {
									final String[] msg = {"      can not build vulnerability trace for:"
											+ new Gson().toJson(mains), "CVE:" + new Gson().toJson(trace)};

									this.timeoutGuard.checkTimeout(start, msg, 240000);
									// At RoughAnalysis level or lower no path search runs; the
									// library gets an empty result and the dependency loop stops.
									if (config.options.level <= AnalysisLevel.RoughAnalysis.level) {
										ArtifactTracker.updateStatus(vLibrary, getStatusMap());
										ArtifactTracker.addEmptyResult(vResult, vLibrary, "", this);
										break;
									}
									// Each search gets its own pool and is bounded to 240000 ms. A
									// timeout or an error surfaces from get and is caught below.
									// The caller's thread name is passed on so analyzeSources can
									// read the failure flags that the graph build stored under it.
									ExecutorService service = Executors.newCachedThreadPool();
									String callingThreadName = Thread.currentThread().getName();
									try {
										success = service.submit(
												() -> analyzeSources(appPath, appFile, appDirectory, vResult, cg, vLibrary, tempNodePackageDir, source, callingThreadName, libraryMethods))
												.get(240000, TimeUnit.MILLISECONDS);
									} finally {
										// a search that timed out or threw is interrupted
										service.shutdownNow();
									}
									// Overwritten for each dependency searched; a success breaks
									// out of the loop right after.
									isCalled = success;
								} catch (Exception e) {
									// A missing vulnerable file is not logged here.
									if (!targetMissing) {
										final String[] msg = {"       can not build call graph for:"
												+ new Gson().toJson(mains), "CVE:" + new Gson().toJson(trace)
												+ " Exception:" + e.getClass().getName() + ":" + e.getMessage()
												+ ", cause" + e.getCause(),};
										logger.error(ErrorCode.EUA110, "", String.join(System.lineSeparator(), msg),
												ReflectionAnalyzer.class);

									}
									// Marks the library failed and moves on to the next vulnerable
									// dependency.
									callGraphFailed = true;
									continue;
								}
								if (success) {
									break;
								}
							}
						}
						// Any element that ended as false logs EUA240 and sets the library's
						// status to FAILURE; elements marked true are left alone.
						for (String element : libraryMethods.keySet()) {
							if (libraryMethods.containsKey(element)) {
								if (libraryMethods.get(element) != true) {
									String msg = "CVE:" + vLibrary.getVulnerability() + ", element:" + element;
									logger.error(ErrorCode.EUA240, "", String.join(System.lineSeparator(), msg),
											ReflectionAnalyzer.class);
									ArtifactTracker.setStatus(vLibrary.getSha1(),
											VulnerabilityAnalysisResult.Status.FAILURE, vLibrary.getVulnerability(),
											this.getStatusMap());
								}
							}
						}
						// Once a path is found, the remaining mains are skipped, and the check
						// below also skips the remaining traces.
						if (isCalled) {
							break;
						}
					}
					if (isCalled) {
						break;
					}
				}
			} catch (Throwable e) {
				callGraphFailed = true;
				JsAstParser.astCache.clear();
			}
		}
		// An empty result is added only when no trace produced a path and at least one step
		// failed. A library whose traces were all skipped gets nothing here.
		if (isCalled == false && callGraphFailed) {
			logger.error(ErrorCode.EUA115, "", "EUA: can not build call graph for:" + vLibrary , ReflectionAnalyzer.class);
			ArtifactTracker.updateStatus(vLibrary, getStatusMap());
			ArtifactTracker.addEmptyResult(vResult, vLibrary, "", this);
		}

	}

	private CallGraph buildCallGraphForMain(String appPath, GlobalVulnerabilityAnalysisResult vResult, AnalysisLibVulnerableElement vLibraryElement, int key, Set<File> filesInvolvedInTrace, File currentMain) {
		// Adding the main makes it part of the file set given to the builder and of the cache key
		// built from that set.
		Set<File> sourcefilesAndModules = CollectionUtils.newHashSet(filesInvolvedInTrace);
		sourcefilesAndModules.add(currentMain);
		CallGraph cg = null;
		ExecutorService builder = Executors.newCachedThreadPool();
		try {
			boolean keep = config.keepTempFiles;
			// Graph building is bounded to 240000 ms; on timeout or any error the library gets an
			// empty result and null is returned, which the caller skips. The builder thread takes
			// the calling thread's name, under which its failure flags are kept and then read.
			String callingThreadName = Thread.currentThread().getName();
			cg = builder.submit(() -> {
				Thread.currentThread().setName(callingThreadName);
				return buildGraphCached(appPath, currentMain, keep, sourcefilesAndModules, vLibraryElement, key);
			}).get(240000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			logger.error(ErrorCode.EUA110, "", "       can not build call graph for:" + new Gson().toJson(vLibraryElement)
					+ " main:" + currentMain + " Exception:" + e.getClass().getName() + ", e:" + e.getMessage() + ", cause" + e.getCause(), ReflectionAnalyzer.class);
			ArtifactTracker.updateStatus(vLibraryElement, getStatusMap());
			ArtifactTracker.addEmptyResult(vResult, vLibraryElement, "", this);
			// After a failed or timed-out build the shared AST cache is dropped.
			JsAstParser.astCache.clear();
		} finally {
			// a build that timed out or threw is interrupted
			builder.shutdownNow();
		}
		return cg;
	}

	private Set<File> collectTraceFiles(String topPackage, GlobalVulnerabilityAnalysisResult vResult,
										AnalysisLibVulnerableElement vLibrary, List<DependencyInfo> trace) {
		// Gathers, for every dependency in the trace and every vulnerable element, the file that
		// element names under that dependency's package folder.
		Set<File> filesInvolvedInTrace = new HashSet<>();
		for (DependencyInfo dependencyInfo : trace) {
			for (VulnerableElement element : vLibrary.getElements()) {
				AnalysisVulnerableJavaScriptElement vulnerableElement = new AnalysisVulnerableJavaScriptElement(
						element.getElement(), element.getStartLine(), element.getEndLine());
				try {
					String tempNodePackagePath = dependencyInfo.getSystemPath();

					File packagePath = new File(tempNodePackagePath);
					// A package.json system path is replaced by its folder's canonical path.
					if (packagePath.isFile()) {
						tempNodePackagePath = packagePath.getParentFile().getCanonicalPath();
					}

					File vFile = resolveVulnerableFile(new File(tempNodePackagePath), vulnerableElement);
					if (vFile.exists())
						filesInvolvedInTrace.add(vFile);
				} catch (Exception e) {
					// A file that cannot be found only skips this pair. resolveVulnerableFile has
					// still set targetMissing to true.
					continue;
				}
			}
		}

		logger.safeLogInfo(filesInvolvedInTrace, "    VIA: trace vulnerable files:", ModuleResolver.class);

		// Package roots of the trace are passed to the resolver; dependencies with no found root
		// are dropped.
		Set<String> nodePackageRoots = trace.stream().map(DependencyInfo::getSystemPath).map(NodePackageUtil::findPackageRoot)
				.filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());
		Set<File> resolvedFiles = null;
		try {
			resolvedFiles = ModuleResolver.resolveModules(topPackage,
					filesInvolvedInTrace, new ClassIndex(), logger,
					config.keepTempFiles, nodePackageRoots);
			// The involved .js files are added to the resolved modules, so the builder sees them
			// even if resolution did not return them.
			resolvedFiles.addAll(filesInvolvedInTrace.stream()
					.filter(f -> f.getName().endsWith(".js")).collect(Collectors.toList()));
		} catch (Exception e) {
			// On failure the library gets an empty result and null is returned. analyzeElement
			// then skips the trace.
			logger.error(ErrorCode.EUA110, "", "       can not build ast for:" + new Gson().toJson(vLibrary) + " appPath:" + topPackage +" Exception:" + e.getClass().getName() + ":" + e.getMessage() + ", cause: " + e.getCause(), JsCallGraphAnalyzer.class);
			ArtifactTracker.updateStatus(vLibrary, getStatusMap());
			ArtifactTracker.addEmptyResult(vResult, vLibrary, "", this);
			JsAstParser.astCache.clear();
		}
		return resolvedFiles;
	}

	@Override
	public void addTraces(AnalysisLibVulnerableElement vLibrary, String topPackage,
						  Map<String, Collection<AnalysisVulnerableElement>> vulnerabilityTraces, String sha1Key,
						  VulnerableElement e) {
		// Builds one element from ModuleResolver's file-path traces rather than from call graph
		// paths.
		AnalysisVulnerableElement currentVulnerableElement = new AnalysisVulnerableElement(e.getElement());

		for (List<String> aTrace : ModuleResolver.getTraces()) {
			AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vLibrary.getVulnerability());
			// Walks each trace from its last entry to its first, so [a, b, c] becomes c, b, a.
			// Every call gets line -1 and is typed APPLICATION when it lies inside appFile,
			// EXTENSION otherwise.
			for (int i = aTrace.size(); i > 0; i--) {
				String call = aTrace.get(i - 1);
				if (ModuleResolver.isInApp(appFile, new File(call))) {
					trace.add(new AnalysisCodeInvocation(InvocationType.APPLICATION.toString(), call, call, -1));
				} else {
					trace.add(new AnalysisCodeInvocation(InvocationType.EXTENSION.toString(), call, call, -1));
				}


			}
			currentVulnerableElement.getVulnerableTraces().add(trace);
		}
		// The element is added only when it has at least one trace. vulnerabilityTraces must
		// already hold a collection for sha1Key.
		if (!currentVulnerableElement.getVulnerableTraces().isEmpty()) {
			vulnerabilityTraces.get(sha1Key).add(currentVulnerableElement);
		}
	}

	@Override
	public int getAnalysisDepth() {
		return 10;
	}

	/**
	 * Runs on a worker thread and returns true as soon as any element has at least one path.
	 * Per-element exceptions are recorded in libraryMethods instead of being thrown.
	 */
	private boolean analyzeSources(String topPackage, File appFile, File appDirectory,
								   GlobalVulnerabilityAnalysisResult vResult, CallGraph cg,
								   AnalysisLibVulnerableElement vLibraryElement,
								   File tempNodePackageDir,
								   LineNumberElement source,
								   String callingThreadName, Map<String, Boolean> libraryMethods)
			throws AnalysisException {
		boolean success = false;
			for (VulnerableElement element : vLibraryElement.getElements()) {
				AnalysisVulnerableJavaScriptElement vulnerableElement;
				try {
				vulnerableElement = new AnalysisVulnerableJavaScriptElement(element.getElement(),
						element.getStartLine(), element.getEndLine());
				// Elements without a file name are skipped and stay out of libraryMethods.
				if (vulnerableElement.getFileName() == null) {
					continue;
				}
				File tempVulnerableFile = resolveVulnerableFile(tempNodePackageDir, vulnerableElement);
				// The line range is used only when the element reports hashLines; otherwise it is
				// 0 to 0.
				LineNumberElement destination = vulnerableElement.hashLines() ? new LineNumberElement(appDirectory,
						tempVulnerableFile, Collections.singleton(vulnerableElement.getElement()),
						vulnerableElement.getStartLine(), vulnerableElement.getEndLine())
						:new LineNumberElement(appDirectory,
						tempVulnerableFile, Collections.singleton(vulnerableElement.getElement()),
						0, 0);
				logger.safeLogInfo(vulnerableElement, "      vulnerableElement:", JsCallGraphAnalyzer.class);
				logger.safeLogInfo(source, "      source:", JsCallGraphAnalyzer.class);
				logger.safeLogInfo(destination, "      dest:", JsCallGraphAnalyzer.class);

				// relative path of the vulnerable file, encoded the way it appears in call graph node names
				String dstKey = PathEncoder.encode(destination.getRootDir().getAbsoluteFile().toURI().normalize().relativize(
						destination.getFileName().getAbsoluteFile().toURI().normalize()).getPath()).replace("/", "_")
						.replace("@", "__").replace("-", "__")
						.replace(".", "__");
				List<List<CgNode>> paths = new LinkedList<>();
				String sourceFileName = source.getFileName().toString();
				// A cheap, case-insensitive name scan gates the more costly PathFinder. When no
				// node name contains the key, paths stays empty.
				if (isReachable(sourceFileName, cg, dstKey)) {
					List<List<CgNode>> cgPathList = new PathFinder(source, destination, cg).findPaths();

					paths.addAll(cgPathList);
					logger.safeLogInfo("      pathFinder:" + cgPathList.toString(), JsCallGraphAnalyzer.class);
				}

				// Identical paths collapse into one entry here.
				Set<List<CgNode>> pathLists = CollectionUtils.toSet(paths);
				logger.safeLogInfo("      path lists:" + pathLists.toString(), JsCallGraphAnalyzer.class);

				if (pathLists.size() > 0) {
					success = true;
				}
				// Called even when there are no paths, so the element is still added to the
				// result, just without traces.
				buildTraces(topPackage, appFile, vResult, vLibraryElement, vulnerableElement,
						CollectionUtils.newHashSet(pathLists));
				libraryMethods.put(element.getElement(), true);
				} catch (Exception e){
					// A true mark is never downgraded when the same element fails for a later
					// vulnerable dependency.
					if(libraryMethods.containsKey(element.getElement()) && libraryMethods.get(element.getElement()) == true){
						continue;
					}
					libraryMethods.put(element.getElement(), false);
				}
		}
		if (!success) {
			// Reads the graph failure flag under the caller's thread name and the AST errors under
			// this worker's own name.
			if ((CallGraphState.threadFailures.containsKey(callingThreadName) && CallGraphState.isFailed(callingThreadName))
					|| (JsAstParser.threadErrors.containsKey(Thread.currentThread().getName()) && JsAstParser.threadErrors
					.get(Thread.currentThread().getName()).keySet().size() > 0)) {
				// Looks at every unresolved node from all keys of the shared map.
				List<CgNode> callGraphNodes = CallGraphState.unresolvedNodes.values().stream().flatMap(Set::stream)
						.collect(Collectors.toList());
				for (CgNode node : callGraphNodes) {
					Iterator<CgEdge> outEdges = node.callSites();
					while (outEdges.hasNext()) {
						CgEdge tempEdge = outEdges.next();
						// One call target missing from the graph is enough to throw.
						// analyzeElement catches this and marks the library failed, and it logs
						// the error because targetMissing is still false.
						if (!containsTarget(cg, tempEdge.target)) {
							throw new AnalysisException("missing target in callGraph");
						}


					}
				}

			}

		}
		return success;
	}

	/**
	 * Makes a linear scan over every node, comparing the method reference with the target by
	 * equals.
	 */
	private static boolean containsTarget(CallGraph callGraph, CgTargetKey target) {
		boolean result = false;
		for (CgNode current : callGraph) {
			if (current.getMethod().getReference().equals(target)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isCallGraphEnabled() {
		return true;
	}

	@Override
	public boolean hasContent(File file) {
		// True only for an existing file with a length above zero; any exception during the checks
		// yields false.
		boolean hasContent = false;
		try {
			if (file.exists()) {
				if (file.length() > 0) {
					hasContent = true;
				}
			}
		} catch (Exception e) {
		}
		return hasContent;
	}

	@Override
	public void initStatusMap(AnalysisVulnerabilityElements vulnerabilityElements) {
		ArtifactTracker.initStatuses(vulnerabilityElements, getStatusMap());
	}

	private File resolveVulnerableFile(File tempNodePackageDir,
									   AnalysisVulnerableJavaScriptElement vulnerableElement) throws AnalysisException {
		String tempPath = vulnerableElement.getFileLocation();
		if (tempPath == null) {
			tempPath = StringUtils.EMPTY;
		}
		// Example: folder /proj/node_modules/lodash, location "lib" and name "Index.js" gives
		// /proj/node_modules/lodash/lib/Index.js. A null location leaves an empty segment, which
		// java.io.File collapses.
		tempPath = tempNodePackageDir + File.separator + tempPath + File.separator;
		File tempVulnerableFile = new File(tempPath + vulnerableElement.getFileName());
		// try with lower-case file name
		if (!tempVulnerableFile.exists()) {
			tempVulnerableFile = new File(tempPath + vulnerableElement.getFileName().toLowerCase());
		}
		// the vulnerable file is missing
		if (!tempVulnerableFile.exists()) {
			targetMissing = true;
			throw new AnalysisException("EUA: Vulnerable is not exists in the file system");
		}
		return tempVulnerableFile;
	}

	private void buildTraces(String topPackage, File appFile, GlobalVulnerabilityAnalysisResult vResult,
							 AnalysisLibVulnerableElement vLibraryElement,
							 AnalysisVulnerableJavaScriptElement vulnerableElement, Set<List<CgNode>> pathLists) {

		// Each path becomes at most one trace. Nodes whose text contains "FakeRoot" are removed
		// before lines are looked up.
		for (List<CgNode> path : pathLists) {
			AnalysisVulnerabilityTrace currentTrace = new AnalysisVulnerabilityTrace(
					vLibraryElement.getVulnerability());
			List<CgNode> filteredPath = path.stream().filter(n -> {
				if (n.toString().contains("FakeRoot")) {
					return false;
				} else {
					return true;
				}
			}).collect(Collectors.toList());
			// Walks from the end of the list to the front. Each node is the caller and the node
			// just before it is the callee; the front node has no callee.
			for (int index = filteredPath.size() - 1; index >= 0; index--) {
				int lineNumber = -1;
				CgNode caller = filteredPath.get(index);
				if ((index - 1) >= 0) {
					CgNode callee = filteredPath.get(index - 1);
					// line of the call from caller to callee
					if (!caller.toString().startsWith("Node: <Code body of function Lindex/nodejsModule>")) {
						Iterator<CgEdge> callSites = caller.callSites();
						while (callSites.hasNext()) {
							CgEdge callSite = callSites.next();
							// Every node here must be a TargetResolvingNode. A failed cast leaves
							// buildTraces, and analyzeSources then marks the element false. When
							// several call sites reach the callee, the last one scanned sets the
							// line.
							if (((TargetResolvingNode) caller).getPossibleTargets(callSite).contains(callee)) {
								NodeIr ir = caller.getIr();
								if (ir instanceof LineMappedIr) {
									// Uses the first call instruction of the site and maps it to a
									// source line.
									lineNumber = ((LineMappedIr) ir).getLineNumber(ir.getCalls(callSite)[0].instructionIndex());
								}
							}
						}
					}
				} else {
					// line of the first call made by the last node
					Iterator<CgEdge> callSites = caller.callSites();
					if (callSites.hasNext()) {
						CgEdge callSite = callSites.next();
						NodeIr ir = caller.getIr();
						if (ir instanceof LineMappedIr) {
							lineNumber = ((LineMappedIr) ir).getLineNumber(ir.getCalls(callSite)[0].instructionIndex());
						}
					}
				}
				try {

					// Only nodes whose source module is a ModuleSource produce an invocation;
					// other nodes are left out of the trace.
					CgNodeValue methodCodeNodeValue = caller.getMethod().getSourceModule(1);
					if (methodCodeNodeValue != null && methodCodeNodeValue instanceof ModuleSource) {
						ModuleSource value = (ModuleSource) methodCodeNodeValue;
						String methodPath = value.getUrl().getFile();
						URI topPackageUri = new File(topPackage).getAbsoluteFile().toURI().normalize();
						String tempInvocationType = InvocationType.APPLICATION.toString();
						File absoluteAppFile = appFile.getAbsoluteFile();
						// When the app file's URI is not a prefix of the module URL,
						// URI.relativize returns the URL unchanged. The node_modules test then
						// reads the full path.
						String relativePath = absoluteAppFile.toURI().normalize()
								.relativize(value.getUrl().toURI()).getPath();
						if (relativePath == null || relativePath.contains("node_modules")) {
							tempInvocationType = InvocationType.EXTENSION.toString();
						}

						// These placeholders stay when the element name or the canonical path
						// cannot be found.
						String elementName = "Library method";
						String methodFileName = "Library";
						try {
							elementName = findElementName(methodPath, lineNumber, topPackageUri.toString());
						} catch (Exception e) {
						}
						try {
							methodFileName = new File(methodPath).getCanonicalPath();
						} catch (Exception e) {
						}
						final AnalysisCodeInvocation invocation = new AnalysisCodeInvocation(tempInvocationType,
								elementName, methodFileName, lineNumber);


						// Repeated invocations are dropped, using AnalysisCodeInvocation equality.
						if (!currentTrace.getCodeInvocations().contains(invocation)) {
							currentTrace.add(invocation);
						}
					}

				} catch (Exception e) {
					// A failing node only sets the library's status to FAILURE; the walk goes on
					// with the next node.
					ArtifactTracker.setStatus(vLibraryElement.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE,
							vLibraryElement.getVulnerability(), getStatusMap());
				}
			}

			// A trace is kept only if it has invocations and its text names APPLICATION at least
			// once, meaning it touches the app.
			if (currentTrace.getCodeInvocations().size() > 0
					&& currentTrace.toString().contains(InvocationType.APPLICATION.toString())) {
				if (!vulnerableElement.getVulnerableTraces().contains(currentTrace))

				{
					vulnerableElement.getVulnerableTraces().add(currentTrace);
				}
			}
		}

		// adds element with the call path included in it
		vResult.add(vLibraryElement.getSha1(), vulnerableElement);
	}

	private static String findElementName(String filePath, int lineNumber, String baseDir)
			throws IOException {
		String elementName = "";
		// Looks up the element covering the given line of the canonical file, in "LINE" mode,
		// relative to baseDir.
		NameGetter nameGetter = new NameGetter(String.valueOf(lineNumber),
				new File(filePath).getCanonicalPath(), "LINE", baseDir);
		try {
			Set<Element> res = nameGetter.find();
			// The assert runs only when assertions are enabled; otherwise the first element the
			// iterator returns is used. An empty set throws, which the catch below wraps.
			assert res.size() == 1;
			elementName = res.iterator().next().Name;
		} catch (Exception e) {
			// no element at the line: the caller keeps its placeholder
			throw new IOException("no element at line " + lineNumber + " of " + filePath, e);
		}
		return elementName;
	}

	private CallGraph buildGraphCached(String appPath, File mainFile, boolean keepTemp, Set<File> libraryFiles,
									   AnalysisLibVulnerableElement vElement, int currentVulnerableElementNumber) throws IOException {
		try {
			// Clears the errors recorded under every thread name, not only this thread's, before
			// this main's build.
			JsAstParser.threadErrors.clear();
			CallGraphState.setFailed(Thread.currentThread().getName(), false);
			// The key depends on the JSON form of the set, which follows the set's iteration
			// order.
			String key = new Gson().toJson(mainFile) + new Gson().toJson(libraryFiles);
			if (callGraphCache.containsKey(key)) {
				// A cache hit repeats the failure recorded when the graph was built, so cached and
				// fresh builds report the same way; a graph that could not be built is cached as null.
				callGraphFailed = callGraphCache.get(key) == null;
				if (missingTargets.containsKey(key) && missingTargets.get(key).size() > 0) {
					callGraphFailed = true;
					JsAstParser.threadErrors.computeIfAbsent(Thread.currentThread().getName(), k -> new HashMap<>())
							.put(mainFile.getCanonicalPath(), missingTargets.get(key));
				}
				logger.safeLogInfo(
						"      done CG from cache, error: " + callGraphFailed + ",  file:" + dotFilePaths.get(key),
						JsCallGraphAnalyzer.class);
				return callGraphCache.get(key);
			} else {
				CallGraphState.setFailed(Thread.currentThread().getName(), false);
				// Empties the shared unresolved-node map, so entries left by earlier builds do not
				// reach analyzeSources.
				CallGraphState.unresolvedNodes.keySet().clear();
				CallGraphState.unresolvedNodes.values().clear();
				CallGraph result = null;
				callGraphFailed = false;
				try {
					result = createCallGraph(appPath, mainFile, libraryFiles, keepTemp, vElement, currentVulnerableElementNumber, key);
				} catch (Exception e) {
					logCallGraphError(e.getMessage());
				}
				// Stored even when null, so a failed build is cached as a failure.
				callGraphCache.put(key, result);
				// A build counts as failed when this thread's flag is set or when AST errors were
				// recorded under its name.
				if (CallGraphState.threadFailures.get(Thread.currentThread().getName()) || (
						JsAstParser.threadErrors.containsKey(Thread.currentThread().getName()) && JsAstParser.threadErrors
								.get(Thread.currentThread().getName()).keySet().size() > 0)) {
					Set<String> missing = new HashSet<>();
					Map<String, Set<String>> temp = JsAstParser.threadErrors.get(Thread.currentThread().getName());
					// The recorded missing names are merged. When there are none, a single
					// "missing targets" entry stands in so the failure can be replayed from the
					// cache.
					if (temp != null) {
						temp.values().forEach(missing::addAll);
					} else {
						missing.add("missing targets");
					}
					if (!JsAstParser.threadErrors.containsKey(Thread.currentThread().getName())) {
						JsAstParser.threadErrors.put(Thread.currentThread().getName(), new HashMap<>());
					}
					// The missing names are filed under the main file's canonical path in this
					// thread's error map.
					JsAstParser.threadErrors.get(Thread.currentThread().getName())
							.put(mainFile.getCanonicalPath(), missing);
					missingTargets.put(key, missing);
					callGraphFailed = true;
				}
				return result;
			}
		} catch (Exception e) {
			final String[] msg = {"       can not build call graph for:"
					+ new Gson().toJson(mainFile), "CVE:" + new Gson().toJson(vElement.getVulnerability())
					+ " Exception:" + e.getClass().getName() + ":" + e.getMessage() + ", cause"
					+ e.getCause(),};
			logger.error(ErrorCode.EUA110, "", String.join(System.lineSeparator(), msg),
					ReflectionAnalyzer.class);
			// Rethrown after logging, so buildCallGraphForMain records an empty result for the
			// library.
			throw e;
		}
	}

	private CallGraph createCallGraph(String appPath, File main, Set<File> libraryFiles, boolean keepTemp,
									  AnalysisLibVulnerableElement vElement, int currentVulnerableElementNumber, String key)
			throws IOException {
		File topPackProjectDirFile = new File(appPath);
		logger.safeLogInfo("      CG main file: " + main, JsCallGraphAnalyzer.class);
		logger.safeLogInfo(libraryFiles, "      CG sourcefilesAndModules: ", JsCallGraphAnalyzer.class);
		// A file app path, such as package.json, is replaced by its folder, which becomes the
		// builder's project directory.
		if (topPackProjectDirFile.isFile()) {
			topPackProjectDirFile = topPackProjectDirFile.getParentFile();
		}
		CallGraph result = null;
		try {
			// The factory's work directory is static and is set again before every build.
			CallGraphBuilderFactory.setWorkDir(new File(config.outputDir));
			CallGraphBuilder cgBuilder = CallGraphBuilderFactory.create(topPackProjectDirFile,
					Collections.singleton(main), libraryFiles);
			logger.safeLogInfo("      try to build CG", JsCallGraphAnalyzer.class);
			// result is assigned before the dot export. If the export throws a RuntimeException,
			// the built graph is still returned while the failure flag is set.
			result = cgBuilder.build(cgBuilder.getEntrypoints(), true);
			if (keepTemp) {
				logger.safeLogInfo("      : CG done", JsCallGraphAnalyzer.class);
				// Example: output dir /out, main index.js, vulnerability V1 and number 2 give
				// /out/call_graphindex.jsV1.dot_2.
				String dotFile = config.outputDir + File.separator + "call_graph"
						+ main.getName() + vElement.getVulnerability() + ".dot";
				dotFile = dotFile + "_" + currentVulnerableElementNumber;
				DotExporter.export(result, dotFile);
				dotFilePaths.put(key, dotFile);
			}
		} catch (RuntimeException e) {
			logCallGraphError(e.getMessage());
		} catch (CallGraphException e) {
			logCallGraphError(e.getMessage());
		}
		return result;
	}

	private void logCallGraphError(String msg) {
		logger.error(ErrorCode.EUA120, "", ": can not build CallGraph error:" + msg,
				JsCallGraphAnalyzer.class);
		// Setting the field is what lets analyzeElement and the graph cache see the failure.
		callGraphFailed = true;
	}

	private boolean isReachable(String sourceFileName, CallGraph cg, String key) {
		// Results are cached per source file name and key, so later checks with the same pair skip
		// the node scan.
		if (!reachabilityCache.containsKey(sourceFileName)) {
			reachabilityCache.put(sourceFileName, new HashMap<>());
		}
		if (!reachabilityCache.get(sourceFileName).containsKey(key)) {
			boolean result = false;
			for (CgNode current : cg) {
				if (current.toString().toLowerCase().contains(key.toLowerCase())) {
					result = true;
					break;
				}
			}
			reachabilityCache.get(sourceFileName).put(key, result);
		}
		return reachabilityCache.get(sourceFileName).get(key);
	}

	/**
	 * Walks the given dependencies and their children. For every dependency whose artifact id matches the
	 * vulnerabilityElement, the chain of dependencies leading to it is added to the traces list.
	 */

	private void collectDependencyTraces(List<List<DependencyInfo>> traces,
										 Collection<DependencyInfo> rootDependencies, AnalysisLibVulnerableElement vulnerabilityElement,
										 List<DependencyInfo> traceSoFar) {

		// An empty collection ends the recursion; a dependency with no children never reaches this
		// call.
		if (rootDependencies.size() == 0) {
			return;
		}
		rootDependencies.forEach(dependency -> {
			// Matching is by artifact id, not sha1. After a match the walk still descends, so
			// nested copies of the same package are found too.
			if (dependency.getArtifactId() != null && dependency.getArtifactId().equals(vulnerabilityElement.getArtifactId())) {
				List<DependencyInfo> trace = new LinkedList<>(traceSoFar);
				trace.add(dependency);
				// A list equal to one already collected is skipped.
				if (!traces.contains(trace)) {
					traces.add(trace);
				}
				// continue collecting the vulnerabilityElement traces
			}
			// traceSoFar is shared and changed in place: the dependency is pushed before each
			// child is visited and removed afterwards. Example: for A → B → C where C matches, the
			// trace is [A, B, C].
			for (DependencyInfo child : dependency.getChildren()) {
				traceSoFar.add(dependency);
				collectDependencyTraces(traces, Collections.singleton(child), vulnerabilityElement,
						traceSoFar);
				traceSoFar.remove(dependency);
			}
		});
	}

	/**
	 * Points the system path of every dependency to the package.json of the package directory resolved by
	 * {@link #findRootPackage(File, File)}, repeating until no system path changes any more.
	 *
	 * @param projectFile
	 * @param dependencyTree
	 * @throws IOException
	 */
	private static void resolvePackageRoots(File projectFile, Collection<DependencyInfo> dependencyTree)
			throws IOException {
		// Repeats full passes until one pass changes no path. A rewritten path names a
		// package.json whose folder findRootPackage returns unchanged, so the passes stop.
		Boolean updated = true;
		while (updated) {
			updated = false;
			for (DependencyInfo dependency : dependencyTree) {
				File currentDependencyPath = new File(dependency.getSystemPath());
				if (currentDependencyPath.isFile()) {
					currentDependencyPath = currentDependencyPath.getParentFile();
				}
				// Paths that do not exist are left as they are.
				if (currentDependencyPath.exists()) {
					File currentPackageRootPath = findRootPackage(projectFile, currentDependencyPath);
					if (!currentPackageRootPath.equals(currentDependencyPath)) {
						dependency.setSystemPath(
								new File(currentPackageRootPath.getCanonicalPath(), "package.json")
										.getCanonicalPath());
						updated = true;
					}
				}
			}
		}
	}

	/**
	 * Example: app /proj and path /proj/node_modules/a/node_modules/lodash. Going up from
	 * /proj/node_modules/a reaches /proj/node_modules. If /proj/node_modules/lodash exists with
	 * the same name and version, it is used. Its enclosing folder /proj has no node_modules in its
	 * relative path, so the search ends there.
	 */
	private static File findRootPackage(File appPath, File path) throws IOException {
		boolean found = false;
		File currentPath = appPath;
		File tempRootPackagePath = path;
		File rootPackagePath = path;
		String packageName = rootPackagePath.getName();
		while (!found) {
			URI relativePackageRootPath = currentPath.toURI().relativize(tempRootPackagePath.toURI());
			if (relativePackageRootPath.toString().contains("node_modules")) {
				// Starting from the grandparent skips the package's own node_modules folder, so
				// only outer folders are searched.
				File nodeModulesDir = tempRootPackagePath.getParentFile().getParentFile();
				while (nodeModulesDir != null && !nodeModulesDir.getName().equals("node_modules")) {
					nodeModulesDir = nodeModulesDir.getParentFile();
				}
				if (nodeModulesDir != null) {
					// use the same package (same name and version) from the enclosing node_modules folder
					File tempPackageRootPath = new File(nodeModulesDir, packageName);
					if (tempPackageRootPath.isDirectory()
							&& !tempPackageRootPath.getCanonicalPath().equals(tempRootPackagePath.getCanonicalPath())
							&& NodePackageUtil.readField(tempPackageRootPath, "name")
									.equals(NodePackageUtil.readField(tempRootPackagePath, "name"))
							&& NodePackageUtil.readField(tempPackageRootPath, "version")
									.equals(NodePackageUtil.readField(tempRootPackagePath, "version"))) {
						tempRootPackagePath = tempPackageRootPath;
					}
					File currentPathTemp = nodeModulesDir.getParentFile();
					// The search climbs again only while the folder holding this node_modules is
					// itself inside a node_modules path under currentPath.
					relativePackageRootPath = currentPath.toURI().relativize(currentPathTemp.toURI());
					if (relativePackageRootPath.toString().contains("node_modules")) {
						currentPath = currentPathTemp;
					} else {
						found = true;
					}
				} else {
					found = true;
				}
			} else {
				found = true;
			}
		}
		return tempRootPackagePath;
	}

	private static File getMainFile(String path)
			throws IOException, AnalysisException {

		File directory = new File(path);
		// a package manifest stands for its package folder
		if (directory.getName().equals("package.json")) {
			directory = directory.getAbsoluteFile().getParentFile();
		}
		// A directory resolves to its package's main file. A path that is neither package.json nor
		// a directory is returned as given.
		if (directory.isDirectory()) {
			directory = NodePackageUtil.resolveMainFile(directory);
		}
		return directory;
	}

	/**
	 * Collects the source files of the given trace: the main file of the package for every
	 * json system path, the system path itself otherwise
	 *
	 * @param trace of dependencies
	 * @return set of source files
	 * @throws AnalysisException
	 */
	private Set<File> toSourceFiles(List<DependencyInfo> trace) throws AnalysisException {
		Set<File> packages = new HashSet<>();
		for (DependencyInfo current : trace) {
			File currentFile = new File(current.getSystemPath());
			if (currentFile.isFile() && currentFile.getName().endsWith(".json")) {
				File mainFile = null;
				try {
					mainFile = getMainFile(currentFile.getParentFile().getCanonicalPath());
				} catch (IOException e) {
					// On IOException a null is added and then removed by the final filter. An
					// AnalysisException from getMainFile is not caught and leaves the method.
					logger.debug(String.format("Couldn't get main file from %s. %s", currentFile, e));
				}
				packages.add(mainFile);
			} else {
				packages.add(currentFile);
			}
		}
		return packages.stream().filter(Objects::nonNull).collect(Collectors.toSet());
	}

	private Map<AnalysisLibVulnerableElement, List<List<DependencyInfo>>> mapElementsToTraces(
			Collection<DependencyInfo> dependencyTree, AnalysisVulnerabilityElements vulnerabilityLibraries) {
		Map<AnalysisLibVulnerableElement, List<List<DependencyInfo>>> vulnerableDependencyInfos = new HashMap<>();
		// Every library under every sha1 gets an entry, even when its trace list is empty.
		for (String sha1 : vulnerabilityLibraries.getSha1ToElements().keySet()) {
			for (AnalysisLibVulnerableElement vulnerabilityLibrary : vulnerabilityLibraries.getSha1ToElements()
					.get(sha1)) {
				List<List<DependencyInfo>> traces = new LinkedList<>();
				collectDependencyTraces(traces, dependencyTree, vulnerabilityLibrary, new LinkedList<>());
				vulnerableDependencyInfos.put(vulnerabilityLibrary, traces);
			}
		}
		return vulnerableDependencyInfos;
	}
}
