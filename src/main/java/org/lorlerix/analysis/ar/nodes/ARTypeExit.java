package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Exit handle of an {@link ARType}; knows where the exit state returns to.
 */
public class ARTypeExit extends AbstractRepresentationNode {
    private final ARType type;
    /**
     * Keeps registration order and stores a return point shared by two callers only once.
     */
    private final Set<AbstractRepresentationNode> targets = new LinkedHashSet<>();
    private ARTypeEntry entry;

    public ARTypeExit(ARType type) {
        this.type = type;
    }

    void setEntry(ARTypeEntry entry) {
        this.entry = entry;
    }

    public ARType getType() {
        return type;
    }

    /**
     * The return points: the successors of every registered caller.
     */
    public Set<AbstractRepresentationNode> getTargets() {
        // Returns the live set, so changes made through it affect the exit.
        return targets;
    }

    void addReturnPoints(ARInvocation caller) {
        // Every successor must be an AbstractRepresentationNode, or the cast throws
        // ClassCastException.
        caller.getSuccessors().forEach(s -> targets.add((AbstractRepresentationNode) s));
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return Collections.emptyList();
    }
}
