package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;

/**
 * A constant; its name is the constant's type name, e.g. {@code int}.
 */
public class Literal extends ARType {
    /**
     * The constant's text, kept apart from the name, which holds the type name.
     */
    String value;

    Literal() {
        // a constant has no body, but the type walks expect a list
        cfg = new ArrayList<>();
    }

    public String getValue() {return value;}

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}
}
