/*
 * A line and column compared by value on both fields, which also makes Location's equality by
 * value work.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * A source position: 1-based line, 0-based column.
 */
public class Position {
    private int line;
    private int column;

    public int getLine() {
        return line;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Position)) return false;
        Position that = (Position) o;
        return line == that.line && column == that.column;
    }

    @Override
    public int hashCode() {
        return Objects.hash(line, column);
    }

    @Override
    public String toString() {
        return line + ":" + column;
    }
}
