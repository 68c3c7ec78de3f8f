package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Finds a shortest call trace from an analyzed file to a located element over the call edges
 * ({@link ARType#getTargets()}) the analysis recorded.
 */
public class TraceFinder {

  /**
   * @param root the analyzed entry file
   * @param target the element to reach
   * @return the types of the trace, the target first and {@code root} last; null when unreachable
   */
  public List<ARType> findTrace(final ARFile root, final ElementLocation target) {
    final Map<ARType, ARType> callers = new HashMap<>();
    final Deque<ARType> queue = new ArrayDeque<>();
    // Mapping root to null marks where the walk back stops.
    callers.put(root, null);
    queue.add(root);
    // Breadth-first, so the first match found has the fewest call edges from root.
    while (!queue.isEmpty()) {
      final ARType type = queue.poll();
      if (target.matches(type)) {
        final List<ARType> trace = new ArrayList<>();
        // Follows caller links back: root→a→b gives [b, a, root]. A matching root gives [root].
        for (ARType t = type; t != null; t = callers.get(t)) {
          trace.add(t);
        }
        return trace;
      }
      for (final ARType callee : type.getTargets()) {
        // Each type is queued once, so cycles and recursion still terminate.
        if (!callers.containsKey(callee)) {
          callers.put(callee, type);
          queue.add(callee);
        }
      }
    }
    return null;
  }
}
