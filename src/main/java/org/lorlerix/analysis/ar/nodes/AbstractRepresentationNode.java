/*
 * Common base for nodes of the abstract representation tree: each node holds its parent, position,
 * input and output variable lists, and input and output data ports. Subclasses supply getChildren
 * and accept, and the tree walks here are built on those two: direct subtypes, descendants, the
 * enclosing ARFile and rendering to code through a CodeWriter visitor. Output port connections can
 * be filled with a set of types in one call.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;

import unnamed.CodeWriter;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractRepresentationNode extends AnalysisNode {
    private static final int INDENT_STEP = 4;
    ARType parent;
    Position position;
    /**
     * Variables that flow into this node; the list can be swapped out whole through setInData.
     */
    protected List<VariableName> inData = new LinkedList<>();
    protected List<VariableName> outData = new LinkedList<>();
    ARTypeEntry enclosingFunctionEntry = null;

    protected ArrayList<InDataPort> inDataPorts = new ArrayList<>();
    protected ArrayList<OutDataPort> outDataPorts = new ArrayList<>();

    public ArrayList<InDataPort> getInDataPorts() {return inDataPorts;}

    public ArrayList<OutDataPort> getOutDataPorts() {return outDataPorts;}

    public List<VariableName> getInData() {return inData;}

    public void setInData(List<VariableName> inData) {this.inData = inData;}

    /**
     * A null list set through setOutData is replaced by a new empty list on the next read, so
     * callers never get null; getInData has no such guard.
     */
    public List<VariableName> getOutData() {
        if (outData == null) {outData = new LinkedList<>();}
        return outData;
    }

    public void setOutData(List<VariableName> outData) {this.outData = outData;}

    public ARTypeEntry getEnclosingFunctionEntry() {return enclosingFunctionEntry;}

    protected void setEnclosingFunctionEntry(ARTypeEntry enclosingFunctionEntry) {
        this.enclosingFunctionEntry = enclosingFunctionEntry;
    }

    public ARType getParent() {return parent;}

    public void setParent(ARType parent) {this.parent = parent;}

    public Position getPosition() {return position;}

    public abstract <T, R> T accept(ARVisitor<T, R> visitor, R context);

    /**
     * Collects the nearest ARType nodes below this one: an ARType child is taken and not entered,
     * while any other child, and a Literal even though it is an ARType, is searched through
     * recursively; the result is a set, so a type reached twice appears once.
     */
    public Set<ARType> getDirectSubtypes() {
        Set subtypes = new HashSet<>();
        for (AbstractRepresentationNode child : getChildren()) {
            if (child instanceof ARType && !(child instanceof Literal)) {
                subtypes.add((ARType) child);
            } else {
                subtypes.addAll(child.getDirectSubtypes());
            }

        }
        return subtypes;
    }

    /**
     * Climbs parent links until an ARFile is found; the node must lie under an ARFile, because a
     * null parent ends the climb with a NullPointerException.
     */
    public ARFile getARFile() {
        AbstractRepresentationNode node = this;
        while (!(node instanceof ARFile)) {
            node = node.getParent();
        }
        return ((ARFile) node);
    }

    public abstract Collection<AbstractRepresentationNode> getChildren();

    public Collection<AbstractRepresentationNode> getDescendants() {
        // Lists the direct children first, then each child's whole subtree in turn; nodes
        // reachable along two paths are added twice.
        List<AbstractRepresentationNode> accumulator = new ArrayList<>(getChildren());
        for (AbstractRepresentationNode child : getChildren()) {
            accumulator.addAll(child.getDescendants());
        }
        return accumulator;
    }

    public String toCode() {
        CodeWriter writer = new CodeWriter();
        // The whole subtree is rendered by a CodeWriter visitor starting with context 0.
        accept(writer, 0);
        return CodeWriter.render(writer);
    }

    @Override
    public String toString() {
        // Subclasses that do not override toString print as rendered code.
        return toCode();
    }

    public void setOutDataPortsValues(Set<ARType> types) {
        if(outDataPorts!=null && !outDataPorts.isEmpty()) {
            // Every connection of every output port receives the same set instance, so a later
            // change to that set is seen on all of them.
            outDataPorts.forEach(op -> op.getConnections().forEach(c->c.setData(types)));
        }
    }
}
