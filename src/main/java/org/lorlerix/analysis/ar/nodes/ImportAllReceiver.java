package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Follows an {@link ImportAll}; its one in-port carries the imported file.
 */
public class ImportAllReceiver extends AbstractRepresentationNode {

    public ImportAllReceiver(ARType owner) {
        // The parent is set at construction, so the receiver knows its owner before it is linked
        // in.
        setParent(owner);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return Collections.emptyList();
    }
}
