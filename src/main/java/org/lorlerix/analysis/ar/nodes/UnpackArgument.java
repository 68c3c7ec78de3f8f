package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;

import unnamed.TypeResolver;

/**
 * {@code *x} or {@code **x} in a call; in-port 0 carries the collection, the output its items.
 */
public class UnpackArgument extends AbstractRepresentationNode {
    /**
     * Package-private, so only classes in this package can set it.
     */
    AbstractRepresentationNode expression;

    public AbstractRepresentationNode getExpression() {return expression;}

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The unpacked expression is the only child, so tree walks visit it before this node's
        // output.
        return TypeResolver.toCollection(new AbstractRepresentationNode[]{expression});
    }
}
