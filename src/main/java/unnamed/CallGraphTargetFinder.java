package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Finds the traces of a Java call graph from its entry points to the vulnerable methods of an
 * element: per entry point that reaches a method named {@code pkg.Class.method[(desc)]}, the
 * shortest call chain, one step per method with the line of its call to the next.
 */
public final class CallGraphTargetFinder {

  private CallGraphTargetFinder() {
  }

  /** The traces per element, keyed by the element's sha1; empty when nothing is reached. */
  public static GlobalVulnerabilityAnalysisResult findTargets(CallGraph callGraph,
      AnalysisLibVulnerableElement element, LoggerQueueSingleton logger) {
    GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
    for (VulnerableElement ve : element.getElements()) {
      AnalysisVulnerableElement found = new AnalysisVulnerableElement(ve.getElement());
      for (CgNode node : callGraph) {
        // The synthetic root is never taken as a target.
        if (node != callGraph.getFakeRoot() && matches(node, ve.getElement())) {
          traces(callGraph, node, element.getVulnerability(), found);
        }
      }
      // An element whose methods are never reached adds nothing to the result.
      if (!found.getVulnerableTraces().isEmpty()) {
        logger.safeLogInfo(found, ":traces:", CallGraphTargetFinder.class);
        result.add(element.getSha1(), found);
      }
    }
    return result;
  }

  private static boolean matches(CgNode node, String element) {
    String key = node.getMethod().getReference().toString();
    // Without a descriptor all overloads match. "p.C.m" matches "p.C.m(I)V" but not "p.C.mm(I)V",
    // because of the appended "(". With a descriptor only the exact signature matches.
    return element.contains("(") ? key.equals(element) : key.startsWith(element + "(");
  }

  /** Adds one trace per entry point from which the target is reached. */
  private static void traces(CallGraph callGraph, CgNode target, String vulnerability,
      AnalysisVulnerableElement found) {
    // Breadth-first search backwards over callers. next maps each caller to the callee one step
    // nearer the target, so the first path found from an entry is a shortest one.
    Map<CgNode, CgNode> next = new HashMap<>();
    Deque<CgNode> queue = new ArrayDeque<>();
    Set<CgNode> seen = new HashSet<>();
    queue.add(target);
    seen.add(target);
    // An entry that is reached still has its callers searched, so entries further out get traces
    // too.
    Set<CgNode> entries = new HashSet<>(callGraph.getEntrypointNodes());
    while (!queue.isEmpty()) {
      CgNode node = queue.poll();
      if (entries.contains(node)) {
        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vulnerability);
        // Walks from the entry to the target; the target has no next, so its step gets line -1.
        for (CgNode step = node; step != null; step = next.get(step)) {
          trace.add(invocation(step, next.get(step)));
        }
        // A trace equal to one already recorded is not added again.
        if (!found.getVulnerableTraces().contains(trace)) {
          found.getVulnerableTraces().add(trace);
        }
      }
      for (CgNode pred : callGraph.getPredNodes(node)) {
        // Each node is queued once, so cycles end and each entry yields at most one trace per
        // target.
        if (pred != callGraph.getFakeRoot() && seen.add(pred)) {
          next.put(pred, node);
          queue.add(pred);
        }
      }
    }
  }

  /** The step of {@code node}, with the line of its call to {@code callee} (-1 at the end). */
  private static AnalysisCodeInvocation invocation(CgNode node, CgNode callee) {
    String name = node.toString();
    // The kind comes from the node name. Nodes of the application loader are APPLICATION, all
    // others EXTENSION.
    String type = name.startsWith("Node: < Application,") ? "APPLICATION" : "EXTENSION";
    String key = node.getMethod().getReference().toString();
    String method = key.contains("(") ? key.substring(0, key.indexOf('(')) : key;
    String className = method.contains(".") ? method.substring(0, method.lastIndexOf('.')) : method;
    // Example: "p.C$Inner.m" gives class "p.C$Inner" and file "p/C.java", so inner classes map to
    // their outer class's file.
    String file = className.replace('.', '/').replaceFirst("\\$.*", "") + ".java";
    return new AnalysisCodeInvocation(type, method, file, callee == null ? -1 : line(node, callee));
  }

  private static int line(CgNode node, CgNode callee) {
    // The first call site whose possible targets include the callee decides the line; later calls
    // to it are ignored.
    for (Iterator<CgEdge> it = node.callSites(); it.hasNext(); ) {
      CgEdge site = it.next();
      if (((TargetResolvingNode) node).getPossibleTargets(site).contains(callee)
          && node.getIr() instanceof LineMappedIr) {
        // Only the first call instruction of the site is used for the line.
        return ((LineMappedIr) node.getIr())
            .getLineNumber(node.getIr().getCalls(site)[0].instructionIndex());
      }
    }
    return -1;
  }
}
