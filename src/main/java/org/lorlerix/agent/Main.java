/*
 * Runs the whole check from the command line in three stages. First it parses the options and
 * reads the dependency tree from JSON. Next it asks the server for the vulnerable elements and
 * prints them; with --offline it writes the request to a file instead of sending the dependencies.
 * Last it hands the project to the first of the reflection, JavaScript and Python analyzers that
 * accepts it, and prints that analyzer's result pair as pretty JSON. Each stage catches its own
 * failure and passes it to fail, so a later stage may run with an empty dependency list or an
 * empty elements object.
 */
package org.lorlerix.agent;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.utils.FailErrorLevelHandler;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.config.FSAConfiguration;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.SystemExit;
import org.lorlerix.utils.files.TempFolders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.server.FrameworkClassToBeAnalyzedChecker;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;
import unnamed.AbstractJavaAnalyzer;
import unnamed.AbstractJsAnalyzer;
import unnamed.AnalysisConfig;
import unnamed.AnalysisException;
import unnamed.AnalysisLevel;
import unnamed.AnalysisOptions;
import unnamed.DeploymentMode;
import unnamed.JsCallGraphAnalyzer;
import unnamed.Pair;
import unnamed.ProgressBar;
import unnamed.PythonAnalyzer;
import unnamed.ReflectionAnalyzer;

/**
 * The start: reports the dependencies to the vulnerability service, asks it for the vulnerable
 * elements, runs the analyzer that accepts the project and prints the result.
 */
public final class Main {

    private static final String USAGE = "Usage: java -jar proofs-and-algorithms.jar --project <path>"
            + " --dependencies <tree.json> --service <vulnerability-data.json> --name <project name>"
            + " [--offline <request.json>] [--level RoughAnalysis|ReflectionAnalysis] [--debug]"
            + " [--failErrorLevel ALL]";
    /**
     * These four must all be present or parse returns null, and each takes a value from the next
     * argument.
     */
    private static final List<String> REQUIRED = Arrays.asList("project", "dependencies", "service", "name");
    /**
     * One pretty-printing instance reads the dependency tree and writes both the offline request
     * and the final output.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> in = parse(args);
        if (in == null) {
            System.err.println(USAGE);
            SystemExit.exit(StatusCode.ERROR);
            return;
        }
        boolean debug = in.containsKey("debug");
        // These properties are set before the first LoggerFactory call below, because slf4j's
        // simple logger reads its settings when it starts. The agent package still logs at info
        // when the default level is warn.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", debug ? "debug" : "warn");
        System.setProperty("org.slf4j.simpleLogger.log.org.lorlerix.agent", "info");
        // This stays null when --failErrorLevel is not given.
        FSAConfiguration.failErrorLevel = in.get("failErrorLevel");
        Logger logger = LoggerFactory.getLogger(Main.class);
        String project = new File(in.get("project")).getAbsolutePath();

        List<DependencyInfo> dependencies = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(Paths.get(in.get("dependencies")), StandardCharsets.UTF_8)) {
            List<DependencyInfo> read = GSON.fromJson(reader, new TypeToken<List<DependencyInfo>>() { }.getType());
            // Gson yields null for an empty document, so an empty file counts as no dependencies
            // rather than failing.
            dependencies.addAll(read == null ? List.of() : read);
        } catch (Exception e) {
            // If the read fails, the dependency list stays empty, and the run goes on with it
            // unless fail ends the run.
            fail(logger, "Cannot read the dependency tree: " + e, "preStep");
        }
        // The level defaults to ReflectionAnalysis. valueOf cannot throw here, since parse has
        // already rejected any name that is not an AnalysisLevel.
        AnalysisConfig config = new AnalysisConfig(TempFolders.create("proofs-and-algorithms-").toString(), debug,
                AnalysisLevel.valueOf(in.getOrDefault("level", AnalysisLevel.ReflectionAnalysis.name())), project);
        if (debug) {
            // Payloads written by infoInNewFile land in <work folder>/logs, and only in debug
            // mode.
            LoggerQueueSingleton.getInstance().setLogFolder(Paths.get(config.outputDir, "logs"));
            logger.info("Work folder (kept): {}", config.outputDir);
        }
        ProgressBar progress = new ProgressBar();

        // Starts empty so the analysis stage still gets an elements object if the server stage
        // fails.
        AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
        try {
            FSAgentServer server = new FSAgentServer(new AgentProjectInfo(), new LorlerixService(in.get("service")), null);
            if (in.containsKey("offline")) {
                try (Writer writer = Files.newBufferedWriter(Paths.get(in.get("offline")), StandardCharsets.UTF_8)) {
                    GSON.toJson(server.getOFfline(dependencies, null, in.get("name")), writer);
                }
                System.out.println("Offline request written to " + in.get("offline"));
            } else {
                server.sendDependencies(dependencies, null, in.get("name"));
            }
            elements = server.send(dependencies, true);
            System.out.println("Vulnerable elements:");
            // Flattens every sha1's element collection and sorts the string forms, so the printed
            // list keeps the same order from run to run.
            elements.getSha1ToElements().values().stream().flatMap(Collection::stream).map(String::valueOf).sorted()
                    .forEach(line -> System.out.println("  " + line));
        } catch (Exception e) {
            fail(logger, "Vulnerability check failed: " + e, "error");
        }

        try {
            AnalysisOptions options = FrameworkClassToBeAnalyzedChecker.getServer(DeploymentMode.TESTING)
                    .getvulnerableClassesCallers();
            Utils utils = new Utils();
            // Keeps the first node of each sha1 across the whole tree, children included; nodes
            // without a sha1 are dropped. Example: A (sha1 x) with child B (sha1 x) and child C
            // (no sha1) gives [A].
            List<DependencyInfo> all = utils.groupDependencies(dependencies).values().stream().map(group -> group.get(0))
                    .collect(Collectors.toList());
            File projectFile = new File(project);
            AbstractJavaAnalyzer reflection = new ReflectionAnalyzer(config, progress);
            AbstractJsAnalyzer javaScript = new JsCallGraphAnalyzer(config, progress);
            AbstractJavaAnalyzer python = new PythonAnalyzer(config, progress);
            Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> result;
            // The order of these checks decides the winner: a project that several analyzers
            // accept goes to the first one.
            if (reflection.acceptsFile(projectFile)) {
                result = reflection.analyze(all, project, elements, options, dependencies, utils);
            } else if (javaScript.acceptsFile(projectFile)) {
                // Only the JavaScript analyzer needs its status map seeded from the elements
                // before analyze.
                javaScript.initStatusMap(elements);
                result = javaScript.analyze(all, project, elements, options, dependencies, utils);
            } else if (python.acceptsFile(projectFile)) {
                result = python.analyze(all, project, elements, options, dependencies, utils);
            } else {
                // This exception goes to the catch below and is reported as an analysis failure.
                throw new AnalysisException("No analyzer accepts " + project);
            }
            // A LinkedHashMap keeps "result" ahead of "statuses" in the printed JSON.
            Map<String, Object> output = new LinkedHashMap<>();
            output.put("result", result.first);
            output.put("statuses", result.second);
            System.out.println();
            System.out.println(GSON.toJson(output));
        } catch (Exception e) {
            fail(logger, "Analysis failed: " + e, "error");
        }
        if (!debug) {
            // In debug mode the work folder is kept, as the log line above says.
            new TempFolders().deleteTempFolders();
        }
        // The run reports success even when a stage failed, as long as fail let it go on.
        SystemExit.exit(StatusCode.SUCCESS);
    }

    /** Ends the run when failErrorLevel says so, else logs the failure and lets the run go on. */
    private static void fail(Logger logger, String message, String statusCode) {
        new FailErrorLevelHandler().handlefailErrorLevel(message, logger, statusCode);
        // Reached only when the handler returns instead of ending the run.
        logger.error(message + " (going on)");
    }

    /** The options by name, or null when one is unknown, lacks its value or a required one is missing. */
    private static Map<String, String> parse(String[] args) {
        Map<String, String> in = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            // An argument without the -- prefix gets no option name, matches neither check below,
            // and so makes parse return null.
            String name = args[i].startsWith("--") ? args[i].substring(2) : "";
            // --debug is the only flag that takes no value.
            if (name.equals("debug")) {
                in.put(name, "true");
            } else if (i + 1 < args.length && (REQUIRED.contains(name)
                    || Arrays.asList("offline", "level", "failErrorLevel").contains(name))) {
                // The next argument is always taken as the value, even if it starts with --. For
                // example, "--name --debug" sets name to "--debug". A repeated option keeps its
                // last value.
                in.put(name, args[++i]);
            } else {
                return null;
            }
        }
        // The level must match an AnalysisLevel name exactly, case included.
        boolean levelKnown = !in.containsKey("level") || Arrays.stream(AnalysisLevel.values())
                .anyMatch(level -> level.name().equals(in.get("level")));
        // Example: "--project p --debug" parses cleanly, but three required options are missing,
        // so the result is null.
        return in.keySet().containsAll(REQUIRED) && levelKnown ? in : null;
    }
}
