package org.lorlerix.analysis.ar.nodes;

/**
 * A parameter default {@code def f(x=v)}, evaluated in the function's chain; it binds only when the
 * parameter has no value.
 */
public class DefaultAssignment extends Assignment {

    /**
     * Overridden so the visitor's DefaultAssignment overload runs instead of Assignment's.
     */
    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}
}
