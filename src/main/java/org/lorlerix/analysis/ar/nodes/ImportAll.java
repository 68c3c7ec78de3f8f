package org.lorlerix.analysis.ar.nodes;

/**
 * {@code from m import *}; the file is loaded at once and its names become accessible.
 */
public class ImportAll extends Import {

    /**
     * Overridden so visitors get the ImportAll overload rather than Import's.
     */
    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}
}
