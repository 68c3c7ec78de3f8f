package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;

/**
 * Given a directory with a single NodeJS file (*.js), find all require() modules
 * used.
 * When doing so understand if they are external modules or not. For each found external 
 * module record who is the requiring module and which module it requires.
 *
 */
public class RequireScanner implements NodeVisitor {

	/**
	 * The list of external NPM modules accessed.
	 */
	static Set<String> externalModules;

	/**
	 * The list of files accessed.
	 */
	private static Set<String> resolvedFiles;

	/**
	 * Pending files to visit 
	 */
	private static Set<String> pendingFiles;

	/**
	 * Which files have been visited by the {@link RequireScanner#collectDependencies(String)} call heirarchy
	 */
	private static Set<String> visitedFiles;

	/**
	 * The directory of the file which is currently being iterated
	 */
	private static File currentDir;

	/**
	 * This map maps requires to requirers. For example: assume we have A, B and C. A requires B. 
	 * And C requires B. this map would have a single key, B, in it with the value {A, C}.
	 */
	private static Map<String, /*files requiring */Set<String>> requirersByModule = new HashMap<>();

	/**
	 * The file which is currently being iterated
	 */
	private static File currentFile;

	/**
	 * Directory of the visited file; relative requires are resolved against it.
	 */
	private String baseDir;

	/**
	 * The map returned is replaced by every collectDependencies call, so a reference held across
	 * calls goes stale.
	 */
	public static Map<String, /*files requiring */Set<String>> getRequirersByModule() {
		return requirersByModule;
	}

	public static Set<String> getResolvedFiles() {
		return resolvedFiles;
	}

	/**
	 * Given a file or directory, determine all the external modules imported 
	 * as well as all the relative files imported (recursively)
	 * @param entryPoint The file (or directory) to visit
	 * @throws IOException In case of an I/O error
	 * @throws AnalysisException in case the entry point file does not exist
	 */
	public static void collectDependencies(String entryPoint) throws IOException, AnalysisException {

		// All scan state is static and reset here. Calls must not overlap, and results must be
		// read before the next call.
		externalModules = new HashSet<>();
		resolvedFiles = new HashSet<>();
		requirersByModule = new HashMap<>();
		pendingFiles = new HashSet<>();
		visitedFiles = new HashSet<>();
		File mainFile = null;

		// Only an existing ".js" file is scanned directly; anything else is treated as a package
		// directory and resolved through its main file.
		if (entryPoint.endsWith(".js") && new File(entryPoint).isFile()) {
			mainFile = new File(entryPoint);
		} else {
			mainFile = NodePackageUtil.resolveMainFile(new File(entryPoint));
		}

		if (mainFile.exists()) {
			resolvedFiles.add(mainFile.getCanonicalPath());
			currentFile = mainFile;
			currentDir = mainFile.getParentFile();
			transpileFile(mainFile);

			// Files are taken in set order, not in require order. visitedFiles keeps each file
			// from being queued twice, so require cycles still end.
			while (pendingFiles.size() > 0) {
				Iterator<String> it = pendingFiles.iterator();
				String nextPendingFile = it.next();
				pendingFiles.remove(nextPendingFile);

				currentFile = new File(nextPendingFile);
				assert(currentFile.exists());
				currentDir = currentFile.getParentFile();
				transpileFile(currentFile);
			}			
		}
	}

	private static void transpileFile(File file) throws IOException {
		RequireScanner visitor = new RequireScanner();
		visitor.baseDir = file.getParent();

		// The transpiled copy is written next to the source, for example "a.js" gives
		// "a_transpiled.js". replace swaps every ".js" in the name, not just the last one.
		File transpiledFile = new File(file.getParentFile().getCanonicalPath(), file.getName().replace(".js", "_transpiled.js"));

		AstRoot node = JsAstParser.parseTranspiled(file, transpiledFile, transpiledFile.getParentFile());

		node.visit(visitor);
	}

	/**
	 * Implement visit(node) to find all modules that are required
	 */
	@Override
	public boolean visit(AstNode node) {
		if (node instanceof FunctionCall) {
			FunctionCall fCall = (FunctionCall) node;
			if (fCall.getTarget().toSource().equals("require")) {
				List<AstNode> arguments = fCall.getArguments();
				// The argument is read as a string literal by stripping quotes; a computed
				// argument yields its source text as the module name.
				assert(arguments.size() == 1);
				String source = arguments.get(0).toSource();
				String module = null;
				if (source.contains("'")) {
					module = source.replace("'", "");
				} else {
					module = source.replace("\"", "");
				}

				// Only paths starting with "./" or "../" count as local files; every other name,
				// including absolute paths, is recorded as an external module.
				if (module.startsWith("./") || module.startsWith("../")) {
					if (!module.endsWith(".js")) {
						// "./util" becomes "./util.js", so a required directory or a ".json" file
						// is not found and is skipped without notice.
						module = module + ".js";
					}
					String requiredModulePath = baseDir + File.separator + module;
					File requiredModule = new File(requiredModulePath);
					if (requiredModule.exists()) {
						try {
							// The requiree key is canonical, so DependencyGraphBuilder can find it
							// by the canonical path of the resolved file.
							recordRequire(new File(currentDir.getCanonicalPath() + File.separator + module.replace("'", "")).getCanonicalPath(), currentFile.getCanonicalPath());
							resolvedFiles.add(requiredModule.getCanonicalPath());
							if (! visitedFiles.contains(requiredModule.getCanonicalPath())) {
								visitedFiles.add(requiredModule.getCanonicalPath());
								pendingFiles.add(requiredModule.getCanonicalPath());
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						// External modules are keyed by their bare name, for example "lodash".
						recordRequire(module, currentFile.getCanonicalPath());
					} catch (IOException e) {
						e.printStackTrace();
					}

					externalModules.add(module);
				}
			}
		}
		return true;
	}

	/**
	 * Record that <code>requirer</code> is requiring <code>requiree</code>
	 * @param requiree The required dependency.
	 * @param requirer The file requiring the dependency
	 */
	private static void recordRequire(String requiree, String requirer) {
		if (! requirersByModule.containsKey(requiree)) {
			requirersByModule.put(requiree, new HashSet<String>());
		}

		requirersByModule.get(requiree).add(requirer);
	}


}
