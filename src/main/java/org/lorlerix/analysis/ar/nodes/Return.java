/*
 * Tree node for a return statement whose one child is the returned expression, visited through the
 * ARVisitor overload for Return.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;

import unnamed.TypeResolver;

public class Return extends AbstractRepresentationNode {
    AbstractRepresentationNode expression;

    public AbstractRepresentationNode getExpression() {return expression;}

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The single child is the returned expression.
        return TypeResolver.toCollection(new AbstractRepresentationNode[]{expression});
    }

}
