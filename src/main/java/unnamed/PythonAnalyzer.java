/*
 * Analyzes Python projects for reachable vulnerable library code, using an external Python
 * call-graph exporter and typed file loaders. findEntryClasses must run first: it sets pythonDir
 * and the JSON paths, may build a virtualenv, writes dependency paths to site_packages.json, runs
 * DotsExporter.py, scans entry files and then calls markVulnerableElements. That marking resolves
 * dotted vulnerable names to entry files through locateElement and fills vulnerableFiles.
 * filterVulnerableElements then keeps only elements whose names match entry files.
 * buildCallGraphFor runs afterAnalysis, which loads each entry through buildCallGraphFile, limited
 * by a filter that reads vulnerableFiles, and turns the traces found by collectVulnerabilityPaths
 * into results keyed by library sha1.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Position;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class PythonAnalyzer extends AbstractJavaAnalyzer {
    /**
     * Shared locator instance; findEntryClasses sets its extractDir when running from a jar.
     */
    private JarLocator jarLocator = JarLocator.INSTANCE;
    private ArtifactTracker tracker = new ArtifactTracker();
    /**
     * Lowercased artifact id mapped to the dependency's absolute system path, filled in
     * findEntryClasses and written to site_packages.json for the exporter.
     */
    private Map<String, String> pathsByArtifactId;
    /**
     * Directory holding the Python scripts and venv. It is null until findEntryClasses runs, yet
     * locateElement and buildCallGraphFile pass pythonDir.toFile() to the loaders.
     */
    private Path pythonDir;
    private String sitePackagesJsonPath;
    /**
     * Resolves to a data/imports.json that sits beside the exporter's out directory. It is passed
     * to every module load and to ImportAnalyzer.
     */
    private String importsJsonPath;
    /**
     * Files whose module held a vulnerable element, added in markVulnerableElements. The target
     * selector's second predicate reads this set each time it runs, so files added after the
     * selector is built are still seen.
     */
    private Set<File> vulnerableFiles = new HashSet<>();
    /**
     * The Python registry cast to FileLoader; used only to load the entry file in
     * buildCallGraphFile.
     */
    private FileLoader pythonModule = (FileLoader) LanguageRegistry.forLanguage(Language.Python);

    public PythonAnalyzer(final AnalysisConfig analysisConfig, final ProgressReporter progressReporter) {
        super(analysisConfig, progressReporter);
    }

    /**
     * Picks batch scripts and activate.bat over shell scripts; any os.name containing "win" in any
     * case counts as Windows.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * Matches every type reachable from arFile against each of the element's locations and traces
     * each matched location once with TraceFinder. Traces are grouped under a "file.Class:member"
     * key together with the library element, then each becomes a list of code invocations. The
     * result is keyed by the element's sha1 and logged as JSON.
     */
    private GlobalVulnerabilityAnalysisResult collectVulnerabilityPaths(final ARFile arFile, final AnalysisLibVulnerableElement element, LoggerQueueSingleton logger) throws IOException {
        final Set<ARType> types = new HashSet<>();
        // The walk starts at the file node itself, so the file is also a candidate for matching.
        collectReachableTypes(arFile, types);
        final Set<Pair<ARType, Pair<ElementLocation, AnalysisLibVulnerableElement>>> typeToVulnerableElement = new HashSet<>();
        final Map<Pair<String, AnalysisLibVulnerableElement>, Set<List<ARType>>> elementToPaths = new HashMap<>();
        final Set<String> vulnerabilityElements = new HashSet<>();
        for (final VulnerableElement vulnerableElement : element.getElements()) {
            final ElementLocation vulnLocation = new ElementLocation(vulnerableElement);
            for (final ARType type : types) {
                if (vulnLocation.matches(type)) {
                    typeToVulnerableElement.add(new Pair<>(type, new Pair<>(vulnLocation, element)));
                }
            }
        }
        // Several matched types can share one location object; this set makes TraceFinder run once
        // per location rather than once per matched type.
        final Set<ElementLocation> triedLocations = new HashSet<>();

        for (final Pair<ARType, Pair<ElementLocation, AnalysisLibVulnerableElement>> p : typeToVulnerableElement) {
            if (!triedLocations.contains(p.second.first)) {
                final ElementLocation location = p.second.first;
                triedLocations.add(location);
                final AnalysisLibVulnerableElement el = p.second.second;
                // A null trace means no path was found, and the location adds nothing to the
                // result.
                final List<ARType> trace = new TraceFinder().findTrace(arFile, location);
                if (trace != null) {
                    final List<ARType> mutable = new LinkedList<>();
                    mutable.addAll(trace);
                    final StringBuilder keyBuilder = new StringBuilder();
                    // The key reads file name, then ".class", then ":member". For example,
                    // "a.py.Cls:run". An element without a member has no member part.
                    if (location.fileFound) {
                        // Only the last path component is kept, so "/p/pkg/a.py" contributes
                        // "a.py".
                        keyBuilder.append(new File(new File(location.filePath).getName()));
                    }
                    if (location.classFound) {
                        keyBuilder.append("." + location.className);
                    }
                    if (location.fileFound && location.memberName != null) {
                        keyBuilder.append(":" + location.memberName);
                    }
                    final String key = keyBuilder.toString();
                    // The library element is part of the key, so two elements with the same
                    // location text keep separate trace sets.
                    final Pair<String, AnalysisLibVulnerableElement> keyPair = new Pair<>(key, el);
                    if (!elementToPaths.containsKey(keyPair)) {
                        elementToPaths.put(keyPair, new HashSet<>());
                    }
                    elementToPaths.get(keyPair).add(mutable);
                }
            }
        }

        final GlobalVulnerabilityAnalysisResult analysisResult = new GlobalVulnerabilityAnalysisResult();
        for (final Pair<String, AnalysisLibVulnerableElement> key : elementToPaths.keySet()) {
            final AnalysisLibVulnerableElement el = key.second;
            final String location = key.first;
            final Set<List<ARType>> tracePaths = elementToPaths.get(key);
            final AnalysisVulnerableElement elementResult = new AnalysisVulnerableElement(location);
            for (final List<ARType> tracePath : tracePaths) {
                final AnalysisVulnerabilityTrace vulnerabilityTrace = new AnalysisVulnerabilityTrace(el.getVulnerability());
                // The trace is read from its last entry back to its first, so invocations are
                // added in the reverse of TraceFinder's order.
                for (int i = tracePath.size() - 1; i >= 0; --i) {
                    final ARType type = tracePath.get(i);
                    final Position traceVulnPosition = type.getPosition();
                    int traceVulnLine;
                    // A type without a position is reported at line -1.
                    if (traceVulnPosition == null) {
                        traceVulnLine = -1;
                    } else {
                        traceVulnLine = traceVulnPosition.getLine();
                    }
                    // The target is APPLICATION only when the type's file sits directly in the
                    // analysis directory, or in the analysis file's parent. With analysisPath
                    // "/proj/app.py", "/proj/a.py" is APPLICATION, while "/proj/lib/b.py" and any
                    // file outside /proj are EXTENSION.
                    String target = "APPLICATION";
                    File dir;
                    if (!(dir = new File(analysisPath)).isDirectory()) {
                        dir = dir.getParentFile();
                    }
                    if (!new File(type.getARFile().getFilepath()).getParentFile().getCanonicalPath().equals(dir.getCanonicalPath())) {
                        target = "EXTENSION";
                    }
                    final AnalysisCodeInvocation codeInvocation = new AnalysisCodeInvocation(target, type.getName(), type.getARFile().getName(), traceVulnLine);
                    vulnerabilityTrace.add(codeInvocation);
                }
                elementResult.getVulnerableTraces().add(vulnerabilityTrace);
            }
            // Every trace for this key is filed under the library element's sha1.
            analysisResult.add(el.getSha1(), elementResult);
        }
        logger.infoWithDebug(":paths " + new Gson().toJson(analysisResult), GlobalVulnerabilityAnalysisResult.class);

        return analysisResult;
    }

    /**
     * Depth-first walk over getTargets. The result set doubles as the visited set, so cycles end,
     * and recursion depth grows with the longest target chain.
     */
    private static void collectReachableTypes(final ARType type, final Set<ARType> result) {
        result.add(type);
        for (final ARType t : type.getTargets()) {
            if (!result.contains(t)) {
                collectReachableTypes(t, result);
            }
        }
    }

    @Override
    protected final Path resolvePath(final Path file) {
        // Returns the containing directory: "/p/src/a.py" gives "/p/src".
        return file.toFile().getParentFile().toPath();
    }

    @Override
    protected final PythonSettings prepareAnalysis() {
        // Throws ClassCastException if the config holds settings of another type.
        return (PythonSettings) analysisConfig.getSettings();
    }

    @Override
    protected final void runAnalysis(final Collection<DependencyInfo> dependency, final Utils utils, final Path file, final AnalysisVulnerabilityElements elements, final GlobalVulnerabilityAnalysisResult result) {
    }

    @Override
    public final boolean acceptsFile(final File file) {
        // The last test resolves ".py" as a child of the given path, so "proj" checks "proj/.py"
        // rather than "proj.py".
        return isRequirementsOrDirectory(file) || Paths.get(file.getPath(), ".py").toFile().exists();
    }

    private static boolean isRequirementsOrDirectory(File file) {
        // Uses a suffix match, so "dev-requirements.txt" is accepted as well.
        return file.getName().endsWith("requirements.txt") || file.isDirectory();
    }

    @Override
    @SneakyThrows
    public final Map<EntryPoint, Set<String>> findEntryClasses(final AnalysisVulnerabilityElements elements, final String builds, final String javaLabel, final File out, final ClassIndex index, final Map<Path, String> vulnerableClassesSizeMap) {
        String pythonCommand = getPythonAndPipCommands().first;
        final StringBuilder sb = new StringBuilder();
        sb.append("should extract python files ");
        final boolean packagedAsJar = JarLocator.isPackagedAsJar();
        sb.append(packagedAsJar);
        logger.safeLogInfo(sb.toString(), PythonAnalyzer.class);
        final Path callGraphDir = Paths.get(analysisConfig.outputDir, "python-call-graph-alg/python");
        callGraphDir.toFile().mkdirs();
        final Path extractedDir;
        // From a jar, the .py, .txt, .bat and .sh resources are extracted under
        // outputDir/python-call-graph-alg/python. Otherwise the scripts are expected at
        // ../python/python, relative to the working directory.
        if (JarLocator.isPackagedAsJar()) {
            jarLocator.extractDir = callGraphDir;
            final StringBuilder extractDirMessage = new StringBuilder();
            extractDirMessage.append("should extract python files in ");
            extractDirMessage.append(jarLocator.extractDir);
            logger.safeLogInfo(extractDirMessage.toString(), PythonAnalyzer.class);
            extractedDir = FileCopier.extractFiles(JarLocator.getJarFile().getCanonicalPath(), s -> s.endsWith(".py") || s.endsWith(".txt") || s.endsWith(".bat") || s.endsWith(".sh"), jarLocator.extractDir);
            final StringBuilder extractedMessage = new StringBuilder();
            extractedMessage.append("extracted python files in ");
            extractedMessage.append(extractedDir);
            extractedMessage.append(" exists: ");
            extractedMessage.append(extractedDir.toFile().exists());
            logger.safeLogInfo(extractedMessage.toString(), PythonAnalyzer.class);
        } else {
            extractedDir = new File("../python/python").getCanonicalFile().toPath();
        }
        pythonDir = extractedDir;
        // Resolves to an "out" directory beside out: out "/w/run/entries" gives "/w/run/out", so
        // importsJsonPath becomes "/w/run/data/imports.json".
        final File outDir = Paths.get(out.getCanonicalPath(), "../out").toFile().getCanonicalFile();
        out.mkdirs();
        // The venv is built only when running from a jar. In that case it installs virtualenv with
        // pip --user, creates "venv" inside pythonDir, then runs install.bat or install.sh there.
        // Without a jar, the venv activated below must already exist in pythonDir.
        if (JarLocator.isPackagedAsJar()) {
            String venvCommand = "venv";
            final Path installDir = pythonDir;
            final Pair<String, String> pythonAndPipCommands = getPythonAndPipCommands();
            final String venvPython = pythonAndPipCommands.first;
            final String pipCommand = pythonAndPipCommands.second;
            final StringBuilder installCommandBuilder = new StringBuilder();
            installCommandBuilder.append(venvPython);
            installCommandBuilder.append(" -m ");
            installCommandBuilder.append(pipCommand);
            installCommandBuilder.append(" install --user virtualenv");
            final String installCommand = installCommandBuilder.toString();
            final String[] installVenv;
            // Each command string is split on spaces into its argument array.
            new ProcessRunner(installDir.toString(), installCommand.split(" ")).execute();
            StringBuilder command = new StringBuilder();
            command.append(venvPython);
            command.append(" -m virtualenv");
            command.append(" ");
            command.append(venvCommand);
            final String venvCommandParameters = command.toString();
            new ProcessRunner(installDir.toString(), venvCommandParameters.split(" ")).execute();
            if (isWindows()) {
                // Windows runs install.bat by its canonical path; other systems run "sh
                // install.sh", which relies on installDir being the working directory.
                installVenv = Paths.get(installDir.toString(), "install.bat").toFile().getCanonicalPath().toString().split(" ");
            } else {
                installVenv = "sh install.sh".split(" ");
            }
            new ProcessRunner(installDir.toString(), installVenv).execute();
        }
        sitePackagesJsonPath = Paths.get(outDir.getCanonicalPath(), "site_packages.json").toString();
        importsJsonPath = Paths.get(outDir.getCanonicalPath(), "../data/imports.json").toString();
        // Keys are lowercased artifact ids. Of two dependencies whose ids differ only in case, the
        // first one's path is kept.
        pathsByArtifactId = dependencies.stream().collect(Collectors.toMap(v -> v.getArtifactId().toLowerCase(), v -> Paths.get(v.getSystemPath()).toFile().getAbsolutePath(), (first, second) -> first));
        // Hand-written equivalent of try-with-resources. The writer is always closed, and if
        // writing failed, any error from close is attached to the original error as suppressed.
        Writer writer = new FileWriter(sitePackagesJsonPath);
        Throwable primaryError = null;
        try {
            new GsonBuilder().setPrettyPrinting().create().toJson(pathsByArtifactId, writer);
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (primaryError != null) {
                try {
                    writer.close();
                } catch (Throwable closeError) {
                    primaryError.addSuppressed(closeError);
                }
            } else {
                writer.close();
            }
        }
        // Builds the exporter arguments, giving for example "python
        // /x/sources/imprecise_analysis/DotsExporter.py -d /proj -e /w/entries -s
        // /w/out/site_packages.json".
        final StringBuilder builder = new StringBuilder();
        builder.append(" -d ");
        builder.append(new File(analysisConfig.getLabel()).getCanonicalPath());
        builder.append(" -e ");
        builder.append(out.getCanonicalPath());
        builder.append(" -s ");
        builder.append(sitePackagesJsonPath);
        final String callGraphParams = builder.toString();
        final StringBuilder callGraphCmdBuilder = new StringBuilder();
        callGraphCmdBuilder.append(pythonCommand);
        callGraphCmdBuilder.append(" ");
        callGraphCmdBuilder.append(Paths.get(pythonDir.toString(), "sources", "imprecise_analysis", "DotsExporter.py").toFile().getCanonicalPath());
        callGraphCmdBuilder.append(callGraphParams);
        final String callGraphCmd = callGraphCmdBuilder.toString();
        final String[] command;
        // On Windows the activate, set and exporter steps are joined with "&&" into one
        // space-split argument array.
        if (isWindows()) {
            final StringBuilder windowsCommandBuilder = new StringBuilder();
            windowsCommandBuilder.append(Paths.get(pythonDir.toString(), "venv/Scripts/activate.bat").toString());
            windowsCommandBuilder.append(" && set PYTHONPATH=");
            windowsCommandBuilder.append(pythonDir);
            windowsCommandBuilder.append(" && ");
            windowsCommandBuilder.append(callGraphCmd);
            command = windowsCommandBuilder.toString().split(" ");
        } else {
            final StringBuilder exportCommandBuilder = new StringBuilder();
            exportCommandBuilder.append("export PYTHONPATH=");
            exportCommandBuilder.append(pythonDir);
            exportCommandBuilder.append(" && ");
            exportCommandBuilder.append(callGraphCmd);
            final String exportVenvPath = exportCommandBuilder.toString();
            // Elsewhere a script is written that sources ./venv/bin/activate relative to its
            // working directory, exports PYTHONPATH and runs the exporter. It is then executed
            // with sh.
            final String[] lines = {"#!/bin/bash", ". ./venv/bin/activate", exportVenvPath};
            final Path path = Paths.get(pythonDir.toString(), "export.sh");
            Files.write(path, Arrays.asList(lines), Charset.forName("UTF-8"));
            command = new String[]{"sh", path.toFile().getCanonicalPath()};
        }

        // pythonDir is the working directory, so the relative venv and install paths above resolve
        // inside it.
        new ProcessRunner(pythonDir.toString(), command).execute();

        // Marking needs the resolved entry files from toEntrySet. It fills vulnerableFiles and the
        // no-match statuses used later.
        final Map<EntryPoint, Set<String>> entryClasses = scanEntryClasses(index, analysisConfig.getLabel(), vulnerableClassesSizeMap);
        markVulnerableElements(elements, this.getLibToVulnerabilitiesNoMatches(), this.toEntrySet(entryClasses));
        return entryClasses;
    }

    @Override
    protected final Set<String> toEntrySet(final Map<EntryPoint, Set<String>> entryPointToClasses) {
        // Flattens every entry point's classes into existing file paths; classes that resolve to
        // no existing file are dropped.
        final Set<String> result = new HashSet<>();
        for (final EntryPoint ep : entryPointToClasses.keySet()) {
            final Set<String> classes = entryPointToClasses.get(ep);
            final Path bp = ep.basePath;
            for (final String clazz : classes) {
                final File classFile = resolveSourceFile(bp, clazz);
                if (classFile.exists()) {
                    result.add(classFile.toString());
                }
            }
        }
        return result;
    }

    /**
     * If clazz is not an existing path, it tries the base path joined with longer and longer tails
     * of clazz. For "a/b/c.py" under "/root" it tries "/root/c.py", then "/root/b/c.py", then
     * "/root/a/b/c.py". The first hit is returned; otherwise the missing File(clazz) comes back.
     */
    private static File resolveSourceFile(final Path bp, final String clazz) {
        File source = new File(clazz);
        if (!source.exists()) {
            // try to find a matching file under the base path by adding one more trailing folder name each step
            final String[] parts = clazz.split("\\" + File.separator);
            String tempName = null;
            for (int i = parts.length; i > 0; i--) {
                final String part = parts[i - 1];
                if (StringUtils.isNotBlank(tempName)) {
                    tempName = part + File.separator + tempName;
                } else {
                    tempName = part;
                }

                final File candidate = new File(bp.toString() + File.separator + tempName);
                if (candidate.exists()) {
                    return candidate;
                }
            }
        }
        return source;
    }

    @Override
    public final int getAnalysisLevel() {
        return 5;
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final boolean isSkipped(File file) {
        // Only existing files can be skipped. Any exception while checking yields false.
        boolean skip = false;
        try {
            if (file.exists()) {
                skip = isRequirementsOrDirectory(file);
            }
        } catch (Exception ex) {
            skip = false;
        }
        return skip;
    }

    @Override
    public final Pair<Path, Boolean> extractArtifacts(final String label, final Map<Path, String> mavenTypesMap, final AnalysisOptions options) {
        // Nothing is extracted: the label is returned as the path, paired with false.
        final Pair<Path, Boolean> result = new Pair<>(Paths.get(label), false);
        return result;
    }

    private static Pair<String, String> getPythonAndPipCommands() {
        // TypeResolver chooses between each pair of command names.
        final String pythonCommand = TypeResolver.resolveCommand("python", "python3");
        final String pipCommand = TypeResolver.resolveCommand("pip", "pip3");
        return new Pair<String, String>(pythonCommand, pipCommand);
    }

    @Override
    public final Map<EntryPoint, Set<String>> scanEntryClasses(final ClassIndex classIndex, final String javaLabel, final Map<Path, String> vulnerableClassesSizeMap) {
        return new EntryScanner().scan(javaLabel, classIndex, vulnerableClassesSizeMap);
    }

    @Override
    public final AnalysisVulnerabilityElements filterVulnerableElements(final Collection<DependencyInfo> dependency, final Utils utils, final AnalysisVulnerabilityElements elements, final Collection<String> entryClasses) {
        // Keeps library elements whose sha1 appears in the dependency sha1 map. Within each, only
        // vulnerable elements whose name, cut at the first "@", is in entryClasses are kept;
        // "pkg/mod.py@Cls" is checked as "pkg/mod.py". Copies left with no elements are dropped,
        // and survivors are grouped under the outer map key.
        final Map<String, File> sha1ToFile = utils.mapBySha1(dependency);
        final AnalysisVulnerabilityElements filtered = new AnalysisVulnerabilityElements();
        for (final String sha1 : elements.getSha1ToElements().keySet()) {
            for (final AnalysisLibVulnerableElement el : elements.getSha1ToElements().get(sha1)) {
                if (sha1ToFile.containsKey(el.getSha1())) {
                    // A fresh element is built so the input elements object is not altered.
                    final AnalysisLibVulnerableElement newEl = new AnalysisLibVulnerableElement(el.getSha1(), el.getArtifactId());
                    newEl.setVulnerability(el.getVulnerability());
                    for (VulnerableElement ve : el.getElements()) {
                        String elementName = ve.getElement();

                        if (elementName.contains("@")){
                            elementName = elementName.split("@")[0];
                        }
                        if (entryClasses.contains(elementName)) {
                            newEl.addElement(ve);
                        }
                    }
                    if (newEl.getElements().size() > 0) {
                        if (!filtered.getSha1ToElements().containsKey(sha1)) {
                            filtered.getSha1ToElements().put(sha1, new HashSet<>());
                        }
                        filtered.getSha1ToElements().get(sha1).add(newEl);
                    }
                }
            }
        }
        return filtered;
    }
    private ARFile buildCallGraphFile(String entry, Set<String> entryClassesFiles) throws IOException, AnalysisException, ClassLoadException {
        // Drops everything up to the first separator: "proj/pkg/a.py" becomes "pkg/a.py". An entry
        // with no separator is used whole, because indexOf returns -1.
        String entryPath = entry.substring(entry.indexOf(File.separator) + 1);
        File analysisRootDir;
        // analysisPath may name a file, in which case its directory is the root.
        if ((analysisRootDir = new File(analysisPath)).isFile()) {
            analysisRootDir = analysisRootDir.getParentFile();
        }
        String entryFilePath = Paths.get(analysisRootDir.getCanonicalPath(), entryPath).toAbsolutePath().toString();
        // Exceptions from loading the file propagate unchanged; only failures in the import
        // analysis below are wrapped.
        ARFile arFile = this.pythonModule.loadFile(entryFilePath, importsJsonPath, pythonDir.toFile());
        try {
            Consumer<String> errorOutput = msg -> {
                LoggerQueueSingleton.getInstance().error(msg);
            };
            File importJsonFile = new File(importsJsonPath);
            InvocationFilter targetsSelector = createTargetSelector(entryClassesFiles);
            new ImportAnalyzer(importJsonFile.getAbsolutePath(), targetsSelector, errorOutput, this.pythonModule).analyzeEntries(Collections.singleton(arFile));
            return arFile;
        } catch (Exception e) {
            throw new AnalysisException("missing target in callGraph:" + e.getMessage());
        }
    }

    private InvocationFilter createTargetSelector(Set<String> filesOnRoughAnalysisPath) {
        // Logging failures are ignored so they cannot stop the selector from being built.
        try {
            logger.safeLogInfo("CanLeadToVulnerabilityTargetsSelector filesOnRoughAnalysisPath: " + new Gson().toJson(filesOnRoughAnalysisPath), PythonAnalyzer.class);
            logger.safeLogInfo("CanLeadToVulnerabilityTargetsSelector vulnerableFiles: " + vulnerableFiles.toString(), PythonAnalyzer.class);
        } catch (Throwable ex){

        }
        InvocationFilter vulInvocationFilter = new InvocationFilter(
                (File hasVulnerablePath) -> {
                    try {
                        // Matches by substring: a file passes when its path contains any of the
                        // given entries. If the check throws, the file is let through.
                        List<String> filteredIn = filesOnRoughAnalysisPath.stream().filter(entry -> hasVulnerablePath.getPath().contains(entry)).collect(Collectors.toList());
                        if (filteredIn.size() > 0) {
                            return true;
                        }
                        return false;
                    }catch (Exception ex){
                        return true;
                    }
                    },
                (File f) -> {
                    // Uses File equality against files recorded by markVulnerableElements.
                    return vulnerableFiles.contains(f);
                }
        );
        return vulInvocationFilter;
    }


    @Override
    public final void initialize(final AnalysisVulnerabilityElements elements, final Path folder, final String extractDir, final Collection<String> entryClasses) {
        // All arguments are ignored; only a new EntryResolver is created.
        this.entryResolver = new EntryResolver();
    }

    private void markVulnerableElements(final AnalysisVulnerabilityElements elements, final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> libToVulnerabilitiesNoMatches, final Collection<String> entryClasses) {
        for (final Collection<AnalysisLibVulnerableElement> list : elements.getSha1ToElements().values()) {
            for (final AnalysisLibVulnerableElement el : list) {
                for (final VulnerableElement ve : el.getElements()) {
                    final Set<Pair<String, String>> entryClassesWithPath = new HashSet<>();
                    final String elementStr = ve.getElement();
                    // Resolves the dotted element, for example "pkg.mod.Cls:run", to its entry
                    // file. A lookup that cannot be resolved comes back with fileFound unset.
                    final ElementLocation elementLocation = findElementLocation(entryClasses, elementStr);
                    final boolean fileFound = elementLocation.fileFound;
                    String vulnerabilityPath = null;
                    // Builds "file@Class&member*modulePath". File "/p/pkg/mod.py", class "Cls",
                    // member "run" and module "pkg/mod" give "/p/pkg/mod.py@Cls&run*pkg/mod".
                    // Without a class the result is "/p/pkg/mod.py@&run*pkg/mod".
                    if (fileFound) {
                        vulnerabilityPath = elementLocation.filePath + "@";
                        if (elementLocation.classFound) {
                            vulnerabilityPath += elementLocation.className;
                        }

                        if (elementLocation.memberFound) {
                            vulnerabilityPath = vulnerabilityPath + "&" + elementLocation.memberName;
                        }
                    }
                    vulnerabilityPath = vulnerabilityPath + "*" + elementLocation.modulePath;
                    if (fileFound) {
                        entryClassesWithPath.add(new Pair<>(elementStr, vulnerabilityPath));
                        // The text before the first "@" is the matched entry file, which the
                        // target selector later checks.
                        String f = vulnerabilityPath.substring(0, vulnerabilityPath.indexOf("@"));
                        vulnerableFiles.add(new File(f));
                    }
                    // Called for every vulnerable element, with an empty set when nothing was
                    // found.
                    ElementUtils.attachEntryPaths(el, entryClassesWithPath);
                    // A miss on any one element records NO_ELEMENTS_IN_DATABASE for the library's
                    // vulnerability, even if other elements of the same library entry were found.
                    if (!fileFound) {
                        final String vuln = el.getVulnerability();
                        final String lib = el.getSha1();
                        libToVulnerabilitiesNoMatches.putIfAbsent(lib, new HashMap<>());
                        libToVulnerabilitiesNoMatches.get(lib).put(vuln, VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE);
                    }
                }
            }
        }
    }

    private ElementLocation findElementLocation(Collection<String> entryClasses, String elementStr) {
        ElementLocation elementLocation = new ElementLocation();

        try {
            elementLocation = locateElement(entryClasses, elementStr);
        } catch (LookupException ex){
            // Retries without a leading "src." prefix when the lookup throws. If that retry also
            // fails, or there is no prefix, the location stays empty (no file found).
            if (StringUtils.isNotBlank(elementStr) &&
                    elementStr.toLowerCase().startsWith("src.")){
                // Strips one prefix per retry, so "src.pkg.mod" is retried as "pkg.mod".
                elementLocation = findElementLocation(entryClasses, elementStr.substring(4));
            }
        }
        return elementLocation;
    }

    @Override
    protected final Set<String> getEntryClasses(final AnalysisLibVulnerableElement el) {
        // Produces one ".py" name per vulnerable element.
        final Set<String> result = new HashSet<>();
        for (final VulnerableElement vulnerableElement : el.getElements()) {
            final String location = vulnerableElement.getElement();
            String filePath = null;
            String className = location;
            // Reads the file part before the last "@" and the module part after the last "*". If
            // there is no "*", the whole string is used as the module part.
            if (location.contains("@")) {
                filePath = location.substring(0, location.lastIndexOf("@"));
            }
            if (location.contains("*")) {
                className = location.substring(location.lastIndexOf("*") + 1, location.length());
            }
            if (StringUtils.isNotBlank(filePath)) {
                // Drops trailing path segments until the file path ends in module plus ".py". For
                // "/p/pkg/mod.py@Cls*pkg/mod" this stops at once and yields "pkg/mod.py".
                while (StringUtils.isNotBlank(className) && !filePath.endsWith(className + ".py")) {
                    final File f = new File(className);
                    className = f.getParent();
                }
            }
            result.add(className + ".py");
        }
        return result;
    }

    /**
     * Turns a dotted element like "pkg.mod.Cls:member" into a path and searches entryClasses for a
     * file ending in that path. Each pass that finds no module moves the last segment into
     * className, though className is always recomputed from the full path. Throws
     * LookupException when no module is found.
     */
    private ElementLocation locateElement(final Collection<String> entryClasses, String elementName) {
        final ElementLocation result = new ElementLocation();
        // Only the text between the first and second ":" becomes the member name.
        if (elementName.contains(":")) {
            final String[] arr = elementName.split(":");
            elementName = arr[0];
            result.memberName = arr[1];
        }
        // For "pkg.mod.Cls" filePath is "pkg/mod/Cls". The first pass tries entries ending in
        // "pkg/mod/Cls" or "pkg/mod/Cls.py". Each later pass tries "pkg/mod" with className "Cls".
        final String filePath = elementName.replace(".", File.separator);
        result.className = filePath;
        ARFile module = null;
        final LanguageRegistry languageRegistry = LanguageRegistry.forLanguage(Language.Python);
        // Steps through separator positions and bounds the passes. With separators at 3 and 7,
        // index goes 3, then 7, then -1, after which the lookup throws if still unmatched.
        int index = 0;
        result.filePath = filePath;
        result.className = "";
        // look for an entry file matching the element path that can be loaded as a module
        do {
            if (StringUtils.isNotBlank(result.filePath)) {
                for (final String entry : entryClasses) {
                    if (!entry.endsWith(result.filePath) && !entry.endsWith(result.filePath + ".py")) {
                        continue;
                    }
                    try {
                        // A load that throws is treated like no match, and the search continues
                        // with the next entry.
                        module = languageRegistry.loadFile(entry, importsJsonPath, pythonDir.toFile());
                    } catch (Exception e) {
                    }
                    if (module != null) {
                        // On a hit, filePath becomes the full entry path and modulePath keeps the
                        // whole dotted path, turned into a path.
                        result.filePath = entry;
                        result.modulePath = filePath;
                        break;
                    }
                }
                index = filePath.indexOf(File.separator, index + 1);
            }

            if (module == null) {
                // A name with no separator can only match on the first pass; otherwise it throws.
                if (index == -1 || filePath.lastIndexOf(File.separator) == -1) {
                    throw new LookupException("no module file for " + elementName);
                }
                result.filePath = filePath.substring(0, filePath.lastIndexOf(File.separator));
                result.className = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            }
        } while (StringUtils.isNotBlank(result.filePath) && module == null && (index != -1));

        if (module != null) {
            ARType foundType = module.getAccessibleType(result.className);
            result.fileFound = true;
            // If className names a type in the module, the member is looked up inside that type.
            // Otherwise className is cleared and the member is looked up at module level.
            if (foundType != null) {
                foundType = foundType.getAccessibleType(result.memberName);
                result.classFound = true;
                if (foundType != null) {
                    result.memberFound = true;
                }
            } else {
                result.className = null;
                foundType = module.getAccessibleType(result.memberName);
                result.classFound = false;
                if (foundType != null) {
                    result.memberFound = true;
                }
            }
        }
        return result;
    }


    @Override
    protected final Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraphFor(final AnalysisLibVulnerableElement el, final int max, final float steps, final String entryClass, final Set<String> entryClassesFiles) throws IOException, AnalysisException, ClassLoadException {
        final GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        // The progress value is steps divided by max, as a percentage: steps 3 and max 12 give
        // 25.0. A max of 0 produces a non-finite float rather than an exception.
        this.progressReporter.update(analysisConfig.keepTempFiles, steps / max * 100.0, 5);
        boolean foundVulnerabilityPath = false;
        final Set<String> entryPoints = Collections.singleton(entryClass);
        Set<Map> partialResults = afterAnalysis(el, entryPoints, entryClassesFiles);
        for (final Map partialResult : partialResults) {
            result.append(partialResult);
            // Any non-empty partial map marks the element as having a path.
            if (partialResult.values().size() > 0){
                foundVulnerabilityPath = true;
            }
        }
        return new Pair<>(result, foundVulnerabilityPath);
    }
    private Set<Map> afterAnalysis(AnalysisLibVulnerableElement element, Set<String> setOfEntryClass, Set<String> entryClassesFiles) throws IOException, AnalysisException, ClassLoadException {
        // Maps that are equal collapse into one entry of this set.
        Set<Map> results = new HashSet<>();
        logger.safeLogInfo(setOfEntryClass, ":try to built callGraph for setOfEntryClass:", ReflectionAnalyzer.class);
        for (String entryClass : setOfEntryClass) {

            ARFile invocationData;
            invocationData = buildCallGraphFile(entryClass, entryClassesFiles);
            if (invocationData != null){
                logger.safeLogInfo(setOfEntryClass, ":done callGraph for  setOfEntryClass:", ReflectionAnalyzer.class);
                // Each built call graph becomes a result for this element, and only its map of
                // vulnerable elements is kept.
                GlobalVulnerabilityAnalysisResult invocationResult = collectVulnerabilityPaths(invocationData, element, logger);
                results.add(invocationResult.getVulnerableElements());
            }
        }
        return results;
    }
}
