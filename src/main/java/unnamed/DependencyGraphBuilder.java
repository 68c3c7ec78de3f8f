package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * This class build a dir node modules dependency graph
 * It is a recursive process of identifying package any package depends on, and where is the module located,
 * re-iterating the process on all dependencies, and augment the graph
 */
public final class DependencyGraphBuilder {

	private Set<String> acceptedFiles;

	private Set<String> queue;

	private Set<String> visited;

	public String dotGraph;
	private Set<File> seenFiles = new HashSet<>();

	/**
	 * Constructor
	 */
	public DependencyGraphBuilder() {
		// Paths are ordered by canonical form, so two spellings of one file count as the same
		// entry. A path that fails canonicalization compares as -1, which breaks the ordering of
		// these sets.
		Comparator<String> stringComparator = (a, b) -> {
			try {
				return new File(a).getCanonicalPath().compareTo(new File(b).getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		};

		acceptedFiles = new TreeSet<>(stringComparator);
		queue = new TreeSet<>(stringComparator);
		visited = new TreeSet<>(stringComparator);
	}

	/**
	 * Build dependency graph recursively starting from initial NPM file/dir,
	 * mark each found dependency on the matching edge as the graph propagate
	 * recursively.
	 * @param initialFilePath path to initial as a seed to build the graph from its dependencies
	 * @param initialPkgIds set of initial package ids detected to be in use in scanning phase
	 * @throws IOException exception thrown in case of problem producing or reading file
	 * @throws AnalysisException custom analysis exception
	 */
	public final void buildGraph(String initialFilePath, Set<Pair<String, String>> initialPkgIds) throws IOException, AnalysisException {
		// a bare file name is taken from the working folder
		initialFilePath = new File(initialFilePath).getAbsolutePath();
		File initialDir = toDirectory(initialFilePath);
		// The queue is a TreeSet, so entries come out in sorted path order, not in the order they
		// were found.
		queue.add(initialFilePath);
		String dotLabel = "\"DirectedGraph\"";
		String dotTitle = "mydotgrapg";
		String graphStyle = "graph [label = \"" + dotTitle + "\", labelloc=t, concentrate = true];center=true;fontsize=6;";
		String nodeStyle = "node [ color=blue,shape=\"box\"fontsize=6,fontcolor=black,fontname=Arial];";
		String edgeStyle = "edge [ color=black,fontsize=6,fontcolor=black,fontname=Arial]; ";
		List<String> edges = new ArrayList<>();

		while (queue.size() > 0) {
			Iterator<String> itr = queue.iterator();
			String file = itr.next();
			File sourceDir = toDirectory(file);
			queue.remove(file);
			if (!visited.contains(file)) {
				visited.add(file);
				// get set of all package names and files required by initial entry point file.
				// some of the requires are external to the node_modules and some are installed internally in the package.  
				RequireScanner.collectDependencies(file);
				// These are copied right away because the next collectDependencies call replaces
				// RequireScanner's static sets.
				Set<String> requires = new HashSet<>(RequireScanner.externalModules);
				requires.addAll(RequireScanner.getResolvedFiles());

				for (String req : requires) {
					// normalize to same format
					File reqFile = null;
					req = req.replace("'", "");
					reqFile = new File(req);
					StringBuilder msg = new StringBuilder();
					String resolvedReq;
					if (reqFile.exists()) {
						resolvedReq = reqFile.getCanonicalPath();
						msg.append(resolvedReq);
						// Existing files are keyed by canonical path to match the keys recorded by
						// RequireScanner; unresolved module names stay bare.
						req = resolvedReq;
					} else {
						resolvedReq = resolveModule(initialDir, sourceDir, req, msg);
					}

					if (resolvedReq != null) {
						String pkgDir = toPackageDir(resolvedReq);
						Optional<Pair<String, String>> pkgId = NodePackageUtil.getPackageIdentifier(pkgDir);
						// Only dependencies whose package name and version appear in initialPkgIds
						// are followed.
						if (pkgId.isPresent() && initialPkgIds.contains(pkgId.get())) {
							if (RequireScanner.getRequirersByModule().containsKey(req)) {
								RequireScanner.getRequirersByModule().get(req).forEach(m -> {
									String edge = "\"" + m + "\"->\""
											+ msg.toString() + "\"";
									if (!edges.contains(edge)) {
										edges.add(edge);
									}
								});
							}
							// acceptedFiles keeps each target from being queued again; a second
							// requirer still gets its edge above.
							if (acceptedFiles.add(resolvedReq)) {
								queue.add(resolvedReq);
							}
						}
					}
				}
			}
		}

		StringBuilder dot = new StringBuilder();
		dot.append(
				"digraph " + dotLabel + " {\r\n" + graphStyle + nodeStyle +
				edgeStyle +
				"\r\n");
		edges.forEach(e -> {
			dot.append(e + "\r\n");
		});
		dot.append("}");

		dotGraph = dot.toString();
	}
	
	private static String toPackageDir(String dependencyDir) {
		File currentDir = new File(dependencyDir);
		String dependencyDirString = currentDir.toString();

		if (dependencyDirString.contains(File.separator + "node_modules" + File.separator) !=false) {
			// Walks up to the directory directly below "node_modules" or below a scope directory.
			// Paths without a "node_modules" folder are returned unchanged.
			while (!currentDir.getParentFile().toString().endsWith("node_modules") && !currentDir.getParentFile().getName().startsWith("@")) {
				currentDir = currentDir.getParentFile();
			}
		}
		return currentDir.getPath();
	}
	
	private static File findPackageJson(File dir) {
		while (dir.exists()) {
			File packageJson = new File(dir, "package.json");
			if (packageJson.exists()) {
				return packageJson;
			}
			dir = dir.getParentFile();
			// Stops at the filesystem root, where getParentFile gives null.
			if (dir == null) {
				break;
			}
		}
		return null;
	}

	private static File toDirectory(String filePath) {
		return new File(filePath).isDirectory() ? new File(filePath) : new File(filePath).getParentFile();
	}
	
	/**
	 * Resolve a NPM module dependency
	 * @param rootDirectory root directory to search packages dependency in
	 * @param dependencySource the module requiring this dependency
	 * @param dependency the dependency to find
	 * @param msg a {@link StringBuilder} that is used to keep track of the resolution of the dependency
	 * @return the directory containing the resolved dependency, or <code>null</code> if it could not be resolved
	 * @throws IOException in case of an I/O error
	 */
	private static String resolveModule(File rootDirectory, File dependencySource, String dependency, StringBuilder msg) throws IOException {
		List<File> modules = new LinkedList<>();
		File currentDependencySource = dependencySource;
		
		// Collects the "node_modules" directory of every ancestor that is still inside the root,
		// nearest first, as in Node's lookup order. Directories already named "node_modules" are
		// skipped, so no "node_modules/node_modules" is added.
		while (currentDependencySource.getCanonicalPath().startsWith(rootDirectory.getCanonicalPath()) && currentDependencySource.toPath().getNameCount() > 0) {
			if (!currentDependencySource.getName().equals("node_modules")) {
				modules.add(new File(currentDependencySource, "node_modules"));
			}
			currentDependencySource = currentDependencySource.getParentFile();
		}
		
		for (File module : modules) {
			String resolvedModulePath = null;

			// check if such a file
			resolvedModulePath = resolveFile(new File(dependencySource, dependency), msg);
			if (resolvedModulePath != null) {
				return resolvedModulePath;
			}
			
			// resolve module 'dependency' for a source module
			File dependencySourceModule = new File(module, dependency);

			File packageJson = findPackageJson(dependencySourceModule);

			if (packageJson != null && packageJson.isFile()) {
				File packageDir = packageJson.getParentFile();
				String content = FileDeleter.readFile(packageJson);
				JSONObject json = new JSONObject(content);
				File mainFile;
				if (json.has("main")) {
					String entry = json.getString("main");
					mainFile = new File(packageDir, entry);
				} else {
					mainFile = new File(packageDir, "index.js");
				}
				// Only the path appended to msg is used here. The return value is ignored, so a
				// missing main file still gives the package directory.
				resolveFile(mainFile, msg);
				resolvedModulePath = packageJson.getParent();
			}
			
			if (resolvedModulePath != null) {
				return resolvedModulePath;
			}
			
		}
		return null;
	}
	
	/**
	 * Resolve the given path as a file, or with a ".js" or ".json" extension appended, and append the
	 * canonical path of the found file to <code>msg</code>
	 * @param file the file to resolve
	 * @param msg collects the canonical path of the resolved file
	 * @return the parent directory of the resolved file, or <code>null</code> if none was found
	 * @throws IOException in case of an I/O error
	 */
	private static String resolveFile(File file, StringBuilder msg) throws IOException {
		if (file.isFile()) {
			msg.append(file.getCanonicalPath());
			return file.getParent();
		} else if ((new File(file+".js")).isFile()) {
			File jsFile = new File(file+".js");
			msg.append(jsFile.getCanonicalPath());
			return jsFile.getParent();
		} else if ((new File(file+".json")).isFile()) {
			File jsonFile = new File(file+".json");
			msg.append(jsonFile.getCanonicalPath());
			return jsonFile.getParent();
		} else {
			return null;
		}
	}

}
