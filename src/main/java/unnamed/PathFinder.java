package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

/**
 * Finds call paths between two source elements of a call graph. Nodes belong to an element through
 * their function's file and lines: a node of the element's file whose lines overlap the element's
 * range or, for the range {@code 0..0}, whose function is named by one of the element strings
 * ({@code dir/file.js:name}; a string without a name takes the whole file).
 */
public class PathFinder {

  /**
   * Marker in a node's reference; the nested function path follows it after a slash.
   */
  private static final String MODULE = "/nodejsModule";

  private final LineNumberElement source;
  private final LineNumberElement destination;
  private final CallGraph callGraph;

  public PathFinder(LineNumberElement source, LineNumberElement destination, CallGraph callGraph) {
    this.source = source;
    this.destination = destination;
    this.callGraph = callGraph;
  }

  /**
   * One shortest path from each destination node to each source node that calls it, directly or
   * through nodes outside the source. A destination given by lines is narrowed to the innermost
   * functions: those holding the whole range, or else those overlapping it, without the ones holding
   * another such node (a module's top level around a function). Each path is callee first: the first
   * node is the destination's, each further node calls the one before.
   */
  public List<List<CgNode>> findPaths() throws IOException {
    Set<CgNode> sources = match(source);
    List<List<CgNode>> paths = new ArrayList<>();
    Set<CgNode> targets = match(destination);
    // Only line ranges are narrowed; a name match (0..0) keeps every matched node.
    if (destination.getStartLine() != 0 || destination.getEndLine() != 0) {
      Set<CgNode> holding = new LinkedHashSet<>();
      for (CgNode node : targets) {
        ModuleSource position = node.getMethod().getSourcePosition();
        if (position.getFirstLine() <= destination.getStartLine() && position.getLastLine() >= destination.getEndLine()) {
          holding.add(node);
        }
      }
      // Falls back to the overlapping nodes when none covers the whole range.
      targets = innermost(holding.isEmpty() ? targets : holding);
    }
    for (CgNode target : targets) {
      // Maps each reached caller to the callee it was reached from; its keys are also the visited
      // set.
      Map<CgNode, CgNode> calls = new HashMap<>();
      calls.put(target, null);
      Deque<CgNode> queue = new ArrayDeque<>();
      // A target that is itself a source yields a one-node path and is not searched further.
      if (sources.contains(target)) {
        paths.add(Collections.singletonList(target));
      } else {
        queue.add(target);
      }
      while (!queue.isEmpty()) {
        CgNode callee = queue.poll();
        // Breadth-first over callers, so the first path found to each source is a shortest one.
        for (CgNode caller : callGraph.getPredNodes(callee)) {
          if (calls.containsKey(caller)) {
            continue;
          }
          calls.put(caller, callee);
          // The search stops at a source, so a path never runs through one source node to reach
          // another.
          if (sources.contains(caller)) {
            List<CgNode> path = new ArrayList<>();
            for (CgNode n = caller; n != null; n = calls.get(n)) {
              // Inserting at the front reverses the walk. The path starts at the target and ends
              // at the calling source.
              path.add(0, n);
            }
            paths.add(path);
          } else {
            queue.add(caller);
          }
        }
      }
    }
    return paths;
  }

  /** The nodes of the element's file that match its lines or names. */
  private Set<CgNode> match(LineNumberElement element) throws IOException {
    // Canonical, to compare with fileOf's canonical path.
    String file = element.getFileName().getCanonicalPath();
    boolean byName = element.getStartLine() == 0 && element.getEndLine() == 0;
    Set<CgNode> result = new LinkedHashSet<>();
    for (CgNode node : callGraph) {
      ModuleSource position = node.getMethod().getSourcePosition();
      // Nodes without a position, or whose URL is not a file, match nothing.
      if (position == null || !file.equals(fileOf(position))) {
        continue;
      }
      if (byName ? namedBy(node, element.getElements())
          : position.getFirstLine() <= element.getEndLine() && position.getLastLine() >= element.getStartLine()) {
        result.add(node);
      }
    }
    return result;
  }

  private static String fileOf(ModuleSource position) throws IOException {
    try {
      return new File(position.getUrl().toURI()).getCanonicalPath();
    } catch (URISyntaxException | IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Whether an element string names the node's function: its name, or its path of nested function
   * names joined by {@code /} or {@code .}; a string without {@code :name} names every node.
   */
  private static boolean namedBy(CgNode node, Set<String> elements) {
    String key = node.getMethod().getReference().toString();
    int at = key.indexOf(MODULE);
    // The path after the marker and its slash; it is "" when the marker is missing or ends the
    // key.
    String path = at < 0 || key.length() <= at + MODULE.length() ? "" : key.substring(at + MODULE.length() + 1);
    // The last segment without its @ suffix: f@2/g@5 gives g.
    String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("@.*$", "");
    for (String element : elements) {
      int colon = element.lastIndexOf(':');
      String member = colon < 0 ? "" : element.substring(colon + 1);
      // For f@2/g@5 the members g, f/g and f.g all match.
      if (member.isEmpty() || member.equals(name) || member.equals(path.replaceAll("@[^/]*", ""))
          || member.equals(path.replaceAll("@[^/]*", "").replace('/', '.'))) {
        return true;
      }
    }
    // An empty set names every node; a non-empty set with no match names none.
    return elements.isEmpty();
  }

  /** The nodes whose lines hold no other node's lines of the set. */
  private static Set<CgNode> innermost(Set<CgNode> nodes) {
    Set<CgNode> result = new LinkedHashSet<>();
    for (CgNode node : nodes) {
      ModuleSource outer = node.getMethod().getSourcePosition();
      boolean holdsOther = nodes.stream().anyMatch(other -> {
        ModuleSource inner = other.getMethod().getSourcePosition();
        // Strict containment only: nodes with identical ranges do not hold each other, so both
        // stay.
        return other != node && outer.getFirstLine() <= inner.getFirstLine() && outer.getLastLine() >= inner.getLastLine()
            && (outer.getFirstLine() < inner.getFirstLine() || outer.getLastLine() > inner.getLastLine());
      });
      if (!holdsOther) {
        result.add(node);
      }
    }
    return result;
  }
}
