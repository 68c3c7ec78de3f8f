package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Last node of a file's chain: maps the file's output names to the file, so an import yields the
 * module.
 */
public class ReturnFile extends AbstractRepresentationNode {

    public ReturnFile(ARFile file) {
        // The parent is the file from construction, so the file's last node leads back to the
        // module an import yields.
        setParent(file);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return Collections.emptyList();
    }
}
