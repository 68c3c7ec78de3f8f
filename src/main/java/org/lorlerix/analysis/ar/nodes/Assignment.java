/*
 * Tree node for an assignment with a left-hand and a right-hand node, both reached through getters
 * and visited through the ARVisitor overload for Assignment.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;

import unnamed.TypeResolver;

public class Assignment extends AbstractRepresentationNode {

    AbstractRepresentationNode lhs;
    AbstractRepresentationNode rhs;

    public AbstractRepresentationNode getLhs() {return lhs;}

    public AbstractRepresentationNode getRhs() {return rhs;}

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The children are exactly the left and right sides, in that order.
        return TypeResolver.toCollection(new AbstractRepresentationNode[]{lhs, rhs});
    }

    @Override
    public String toString() {
        // Overrides the code-rendering toString of the base class with a field dump.
        return "Assignment{" +
                "lhs=" + lhs +
                ", rhs=" + rhs +
                '}';
    }

}
