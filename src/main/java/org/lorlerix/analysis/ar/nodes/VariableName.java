package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * A named value that links the node producing it (outData) to the nodes consuming it (inData).
 */
public class VariableName {
    private final String name;

    public VariableName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VariableName)) return false;
        // Equality and hash use only the name, so two instances with the same name link the same
        // producer and consumers. Two null names are equal.
        return Objects.equals(name, ((VariableName) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
