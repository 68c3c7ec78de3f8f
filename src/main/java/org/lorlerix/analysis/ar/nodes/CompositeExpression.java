/*
 * Tree node holding an ordered list of sub-expressions, which are also its children, visited
 * through the ARVisitor overload for CompositeExpression.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.List;

import unnamed.TypeResolver;

public class CompositeExpression extends AbstractRepresentationNode {

    List<AbstractRepresentationNode> expressions;

    public List<AbstractRepresentationNode> getExpressions() {return expressions;}

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {return TypeResolver.toArrayList((Iterable) expressions);}

}
