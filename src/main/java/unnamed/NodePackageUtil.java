package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.json.JSONObject;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Utility class for working with NPM individual packages: such as resolution of the <code>main</code> file inside a NPM
 * package
 *
 */
public class NodePackageUtil {

	/**
	 * The logger is shared by all callers and is used only by the read failure path of
	 * getPackageIdentifier.
	 */
	private static LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

	/**
	 * Given an NPM package directory and a key, return the value of the key from its <code>package.json</code> file 
	 * @param dir The NPM package directory
	 * @param key The key to query
	 * @return the value of the key from the package <code>package.json</code> file 
	 */
	public static String getPackageJsonValue(File dir, String key) {
		// A non-directory argument gives null instead of an exception, so callers can pass a file
		// path without checking first.
		if (!dir.isDirectory()) {
			return null;
		}
		// ok, we got a directory: try reading "package.json"
		File packageJson = new File(dir, "package.json");
		if (packageJson.isFile()) {
			String content = FileDeleter.readFile(packageJson);
			JSONObject json = new JSONObject(content);
			if (json.has(key)) {
				// getString fails with a JSONException when the key exists but holds a non-string
				// value, such as a nested object.
				return json.getString(key);
			}
			// A missing key, a missing package.json and a non-directory argument all give the same
			// null result.
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Return <code>true</code> if the given NPM package has a dependency on the given module name
	 * @param projectDir The NPM package directory
	 * @param name The module name to check for
	 * @return <code>true</code> if the given NPM package has a dependency on the given module name
	 * @throws AnalysisException if the given <code>projectDir</code> is not a directory
	 */
	public static boolean hasDependency(File projectDir, String name) throws AnalysisException {
		// Unlike getPackageJsonValue, a non-directory argument is treated as an error here, while
		// a missing package.json only gives false.
		if (!projectDir.isDirectory()) {
			throw new AnalysisException("Could not open package.json file: " + projectDir.toString());
		}
		File packageJson = new File(projectDir, "package.json");
		if (packageJson.isFile()) {
			String content = FileDeleter.readFile(packageJson);
			JSONObject json = new JSONObject(content);
			if (json.has("dependencies")) {
				// Only "dependencies" is consulted; a module named only under other keys gives
				// false.
				return json.getJSONObject("dependencies").has(name);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Return the path to a file containing an NPM package "main" code.
	 * @param npmPackageDir The NPM package directory 
	 * @return the path to a file containing an NPM package "main" code.
	 * @throws IOException In case of an IO error
	 * @throws AnalysisException In case one of the packages does not contain the file that it main attribute contains
	 */
	public static File resolveMainFile(File npmPackageDir) throws IOException, AnalysisException {
		File root = npmPackageDir;
		// walk up to the package directory directly below "node_modules" (or below a scope directory)
		while (!root.getParentFile().getName().equals("node_modules")
				&& !root.getParentFile().getName().startsWith("@") && root.getPath().contains(File.separator + "node_modules" + File.separator)) {
			root = root.getParentFile();
		}
		// The directory name is used for the "<name>.js" fallback; for a scoped package it is the
		// part after the scope directory.
		String moduleName = root.getName();

		String entryPoint;
		
		if (root.isDirectory()) {
			File packageJson = new File(root, "package.json");
			if (packageJson.isFile()) {
				String content = FileDeleter.readFile(packageJson);
				JSONObject json = new JSONObject(content);
				if (json.has("main")) {
					entryPoint = json.getString("main");
					File mainFile = new File(root, entryPoint);
					// A "main" given without extension, for example "lib/index", is retried as
					// "lib/index.js" when the bare path is absent.
					if (! mainFile.exists() && ! mainFile.getName().endsWith(".js")) {
						File file = new File(mainFile.getCanonicalPath() + ".js");
						if (file.exists()) {
							mainFile = file;
						}
					}
					entryPoint = mainFile.getCanonicalPath();
				} else {
					entryPoint = null;
				}
			} else {
				entryPoint = null;
			}
		} else {
			entryPoint = null;
		}

		// The order of fallbacks is "main", then "index.js", then "<moduleName>.js". The second
		// fallback only applies when package.json has no usable "main"; a "main" that points at a
		// missing file is kept and fails below.
		File main = entryPoint == null 
				? new File(root.getCanonicalPath() + File.separator + "index.js") 
				: new File(entryPoint);
		if (! main.exists()) {
			main = entryPoint == null 
					? new File(root.getCanonicalPath() + File.separator + moduleName + ".js")
					: new File(entryPoint);
		}
		
		// main is never null here; the existence check alone decides the failure.
		if (main == null || !main.exists()) {
			LoggerQueueSingleton.getInstance().error(ErrorCode.EUA250, root.getCanonicalPath(), "", RequireScanner.class);
			throw new AnalysisException("VIA: project:" + root + "do not have main file");
		}
		
		return main;
	}

	/**
	 * Parse the given <code>package.json</code> file for the "name" and "version" values and return a {@link Optional} containing
	 * a {@link Pair} - with the Java type containing those values - or {@link Optional#empty()} in case either of
	 * the values couldn't be extracted from the <code>package.json</code> file
	 * @param pkgDirPath The path to the NPM package that contains the <code>package.json</code> file
	 * @return a {@link Optional} containing a {@link Pair} - with the Java type containing those values - or {@link Optional#empty()} in case either of the values couldn't be extracted from the <code>package.json</code> file
	 */
	public static Optional<Pair<String, String>> getPackageIdentifier(String pkgDirPath) {
		try {
			// This branch never runs; it only makes the IOException catch below legal for the
			// compiler.
			if (false) {
				throw (IOException) null;
			}
			File packageDir = new File(pkgDirPath);
			// A file path is accepted as well; its parent directory is then read for package.json.
			if (!packageDir.isDirectory()) {
				packageDir = packageDir.getParentFile();
			}
			String packageName = NodePackageUtil.getPackageJsonValue(packageDir, "name");
			String packageVersion = NodePackageUtil.getPackageJsonValue(packageDir, "version");
			if (packageName == null || packageVersion == null) {
				return Optional.empty();
			} else {
				return Optional.of(new Pair<>(packageName, packageVersion));
			}
		} catch (IOException e) {
			logger.error(ErrorCode.EUA110, "", "failed to read package identifier in " + pkgDirPath, NodePackageUtil.class);
			return Optional.empty();
		}
	}

	/**
	 * The directory holding the nearest <code>package.json</code> of a dependency's system path: the
	 * path's own directory when it is the <code>package.json</code>, else the closest directory at or
	 * above the path that has one.
	 * @param systemPath a <code>package.json</code>, or a file or folder inside a package
	 * @return the canonical package directory, or {@link Optional#empty()} when there is none
	 */
	public static Optional<String> findPackageRoot(String systemPath) {
		if (systemPath == null || systemPath.isEmpty()) {
			return Optional.empty();
		}
		File dir = new File(systemPath).getAbsoluteFile();
		if (dir.isFile()) {
			dir = dir.getParentFile();
		}
		while (dir != null && !new File(dir, "package.json").isFile()) {
			dir = dir.getParentFile();
		}
		if (dir == null) {
			return Optional.empty();
		}
		try {
			return Optional.of(dir.getCanonicalPath());
		} catch (IOException e) {
			return Optional.of(dir.getPath());
		}
	}

	/**
	 * The string value of <code>key</code> in the <code>package.json</code> of the directory.
	 * @return the value, or <code>""</code> when the file or the key is missing
	 */
	public static String readField(File packageDir, String key) {
		String value = getPackageJsonValue(packageDir, key);
		return value == null ? "" : value;
	}

}
