package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Synthetic first node of a type's chain, where the chain closes and the fixpoint is detected.
 */
public class StubNode extends AbstractRepresentationNode {

    /**
     * The owning type becomes the parent, so a walk up the tree from the stub reaches its type.
     */
    public StubNode(ARType owner) {
        setParent(owner);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // No children, so a tree walk ends at the stub.
        return Collections.emptyList();
    }
}
