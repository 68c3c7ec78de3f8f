/*
 * Source ranges compared by value: equal start and end positions give equal locations and equal
 * hashes, so ranges can key maps and sets.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * A source range from start to end.
 */
public class Location {
    private Position start;
    private Position end;

    public Position getStart() {
        return start;
    }

    public Position getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Location)) return false;
        Location that = (Location) o;
        // Objects.equals lets an unset (null) position match another null one.
        return Objects.equals(start, that.start) && Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }
}
