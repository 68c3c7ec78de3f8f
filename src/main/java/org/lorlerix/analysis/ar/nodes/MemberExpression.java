/*
 * Member access: object is the node left of the dot and member the name after it.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;

import unnamed.TypeResolver;

/**
 * {@code object.member}; in-port 0 carries the object's types.
 */
public class MemberExpression extends AbstractRepresentationNode {
    AbstractRepresentationNode object;
    String member;

    public AbstractRepresentationNode getObject() {return object;}

    public String getMember() {return member;}

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The object node is the only child, so tree walks descend into the left side of the dot
        // but not into the member name.
        return TypeResolver.toCollection(new AbstractRepresentationNode[]{object});
    }
}
