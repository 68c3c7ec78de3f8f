package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.ImportAllReceiver;
import org.lorlerix.analysis.ar.nodes.StubNode;

/**
 * Links a chain node (the visited node) to the next one (the argument): the next node becomes its
 * only successor and it the next node's only predecessor.
 */
public class CfgChainConnector extends ARVisitor<Void, AbstractRepresentationNode> {

  /**
   * @param owner the type whose chain is built; the links need nothing from it
   */
  public CfgChainConnector(ARType owner) {
  }

  @Override
  public Void visit(AbstractRepresentationNode node, AbstractRepresentationNode next) {
    // Replaces both lists rather than appending, so earlier links of node and next are lost.
    link(node, next);
    return null;
  }

  /** The receiver after an import-all takes the imported module from the import's out variable. */
  @Override
  public Void visit(ImportAll node, AbstractRepresentationNode next) {
    // Without an out variable, the receiver keeps its own in data.
    if (next instanceof ImportAllReceiver && !node.getOutData().isEmpty()) {
      // The receiver then reads exactly one value, the first out variable of the import.
      next.getInData().clear();
      next.getInData().add(node.getOutData().get(0));
    }
    link(node, next);
    return null;
  }

  /** A class runs its body in place: its own chain (without its stub) goes between it and next. */
  @Override
  public Void visit(ARClass node, AbstractRepresentationNode next) {
    // Stubs are left out; the order of the class's chain is kept.
    List<AbstractRepresentationNode> body = node.getCfg().stream()
        .filter(n -> !(n instanceof StubNode))
        .collect(Collectors.toList());
    // With an empty body, the class links straight to next.
    AbstractRepresentationNode first = body.isEmpty() ? next : body.get(0);
    link(node, first);
    for (int i = 0; i < body.size(); i++) {
      // Body nodes are visited with this connector, so nested classes and imports splice in the
      // same way. The last body node links to next, which puts the class's chain inside the outer
      // one.
      body.get(i).accept(this, i + 1 < body.size() ? body.get(i + 1) : next);
    }
    return null;
  }

  /**
   * Any earlier successors of node and predecessors of next are dropped.
   */
  private static void link(AbstractRepresentationNode node, AbstractRepresentationNode next) {
    List<AnalysisNode> successors = new ArrayList<>();
    successors.add(next);
    node.setSuccessors(successors);
    List<AnalysisNode> predecessors = new ArrayList<>();
    predecessors.add(node);
    next.setPredecessors(predecessors);
  }
}
