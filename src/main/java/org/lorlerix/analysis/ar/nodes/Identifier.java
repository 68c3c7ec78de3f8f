/*
 * A leaf holding a bare name; the name field is package-private, so only code in this package sets
 * it.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * A bare name.
 */
public class Identifier extends AbstractRepresentationNode {
    String name;

    public String getName() {return name;}

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // No children, so tree walks stop here.
        return Collections.emptyList();
    }
}
