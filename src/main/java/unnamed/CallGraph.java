package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The call graph shared by the Java and the JavaScript analysis: one node per function, a synthetic
 * root calling the entry points, and edges from call sites to the functions they may invoke.
 */
public class CallGraph implements Iterable<CgNode> {

  private final Map<CgTargetKey, Node> nodes = new LinkedHashMap<>();
  private final Map<CgNode, Set<CgNode>> succ = new LinkedHashMap<>();
  private final Map<CgNode, Set<CgNode>> pred = new LinkedHashMap<>();
  private final List<CgNode> entrypoints = new ArrayList<>();
  private final Node fakeRoot;

  public CallGraph(String rootName) {
    // The root uses its name as its key and has no source. A later addNode with an equal key
    // returns the root.
    fakeRoot = addNode(rootName, new CgTargetKey(rootName), null);
  }

  /** The node of the key, created with the name and source when absent. */
  public Node addNode(String name, CgTargetKey key, ModuleSource source) {
    // If the key already exists, its node keeps the first name and source, and the later arguments
    // are ignored.
    return nodes.computeIfAbsent(key, k -> new Node(name, k, source));
  }

  /** Makes the node an entry point, called from the synthetic root. */
  public void addEntrypoint(Node node) {
    // The guard stops a repeated entry from getting a second root call site. The list is searched
    // linearly.
    if (!entrypoints.contains(node)) {
      entrypoints.add(node);
      // Each entry gets one root call site at line -1, which declares the entry's own key.
      addTarget(fakeRoot, addCallSite(fakeRoot, node.key, -1), node);
    }
  }

  /** Adds a call site at the given line to the caller. */
  public CgEdge addCallSite(Node caller, CgTargetKey declaredTarget, int line) {
    // The site's index is its position in caller.sites, and lines holds its line at that same
    // position. getCalls and getLineNumber both rely on this pairing.
    CgEdge site = new CgEdge(caller.sites.size(), declaredTarget);
    caller.sites.add(site);
    caller.lines.add(line);
    return site;
  }

  /** Records that the call site of the caller may invoke the callee. */
  public void addTarget(Node caller, CgEdge site, Node callee) {
    // Targets are deduplicated per site. succ and pred keep one edge per pair of nodes, however
    // many sites link them.
    caller.targets.computeIfAbsent(site, s -> new LinkedHashSet<>()).add(callee);
    succ.computeIfAbsent(caller, n -> new LinkedHashSet<>()).add(callee);
    pred.computeIfAbsent(callee, n -> new LinkedHashSet<>()).add(caller);
  }

  public Collection<CgNode> getEntrypointNodes() {
    return Collections.unmodifiableList(entrypoints);
  }

  public CgNode getFakeRoot() {
    return fakeRoot;
  }

  public Collection<CgNode> getSuccNodes(CgNode node) {
    return succ.getOrDefault(node, Collections.emptySet());
  }

  public Collection<CgNode> getPredNodes(CgNode node) {
    return pred.getOrDefault(node, Collections.emptySet());
  }

  @Override
  public Iterator<CgNode> iterator() {
    // Iterates in insertion order, so the root comes first.
    return Collections.<CgNode>unmodifiableCollection(nodes.values()).iterator();
  }

  /** A node of this graph; it is its own method and its own line-mapped IR. */
  public static final class Node implements TargetResolvingNode, LineMappedIr, CgMethod {

    private final String name;
    private final CgTargetKey key;
    private final ModuleSource source;
    private final List<CgEdge> sites = new ArrayList<>();
    private final List<Integer> lines = new ArrayList<>();
    private final Map<CgEdge, Set<CgNode>> targets = new LinkedHashMap<>();

    private Node(String name, CgTargetKey key, ModuleSource source) {
      this.name = name;
      this.key = key;
      this.source = source;
    }

    @Override
    public Iterator<CgEdge> callSites() {
      return Collections.unmodifiableList(sites).iterator();
    }

    @Override
    public CgMethod getMethod() {
      return this;
    }

    @Override
    public NodeIr getIr() {
      return this;
    }

    @Override
    public Collection<CgNode> getPossibleTargets(CgEdge site) {
      return targets.getOrDefault(site, Collections.emptySet());
    }

    @Override
    public CallInstruction[] getCalls(CgEdge site) {
      return new CallInstruction[] {new CallInstruction(site.index)};
    }

    @Override
    public int getLineNumber(int instructionIndex) {
      // An index outside the list, such as -1 or lines.size(), gives -1, just as a root site's
      // recorded line does.
      return instructionIndex >= 0 && instructionIndex < lines.size() ? lines.get(instructionIndex) : -1;
    }

    @Override
    public CgTargetKey getReference() {
      return key;
    }

    @Override
    public CgNodeValue getSourceModule(int index) {
      // The index is ignored because a node has one source for all its code. For the root this is
      // null.
      return source;
    }

    @Override
    public ModuleSource getSourcePosition() {
      return source;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
