package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Entry handle of an {@link ARType}; records the invocations that call the type.
 */
public class ARTypeEntry extends AbstractRepresentationNode {
    private final ARType type;
    private final ARTypeExit exit;

    public ARTypeEntry(ARType type, ARTypeExit exit) {
        this.type = type;
        this.exit = exit;
    }

    public ARType getType() {
        return type;
    }

    /**
     * Registers the nodes after {@code caller} as return points on the paired exit.
     */
    public void addCaller(ARInvocation caller) {
        // The caller's successors are copied at this moment; successors the caller gets later are
        // not registered.
        exit.addReturnPoints(caller);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // A handle with no children, so tree walks stop here.
        return Collections.emptyList();
    }
}
