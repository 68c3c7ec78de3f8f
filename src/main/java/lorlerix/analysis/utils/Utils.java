package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Look-ups over the dependency tree.
 */
public class Utils {

	/** Every node of the tree, children included, grouped by sha1 in encounter order; null sha1s skipped. */
	public Map<String, List<DependencyInfo>> groupDependencies(Collection<DependencyInfo> dependencies) {
		// Insertion order follows the walk, so a group's first entry is the first node met with
		// that sha1.
		Map<String, List<DependencyInfo>> groups = new LinkedHashMap<>();
		walk(dependencies, dependency -> {
			if (dependency.getSha1() != null) {
				groups.computeIfAbsent(dependency.getSha1(), k -> new ArrayList<>()).add(dependency);
			}
		});
		return groups;
	}

	/** Each sha1 of the tree mapped to the file or folder of its first node. */
	public Map<String, File> mapBySha1(Collection<DependencyInfo> dependencies) {
		Map<String, File> files = new LinkedHashMap<>();
		walk(dependencies, dependency -> {
			if (dependency.getSha1() != null && dependency.getSystemPath() != null) {
				// The first node with a path wins; later nodes with the same sha1 are ignored.
				files.putIfAbsent(dependency.getSha1(), new File(dependency.getSystemPath()));
			}
		});
		return files;
	}

	/** The canonical file of a path. */
	public static File getFile(String path) throws IOException {
		return new File(path).getCanonicalFile();
	}

	/**
	 * Pre-order, depth-first: a node, then all its children, then the next sibling. Children must
	 * be a non-null collection, possibly empty.
	 */
	private static void walk(Collection<DependencyInfo> dependencies, java.util.function.Consumer<DependencyInfo> action) {
		for (DependencyInfo dependency : dependencies) {
			action.accept(dependency);
			walk(dependency.getChildren(), action);
		}
	}
}
