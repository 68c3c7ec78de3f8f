/*
 * Type wrapper that adds a numeric id to an ARType so the same type tagged with different ids
 * counts as distinct in equality and hashing; every other call is forwarded by the base wrapper.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

public class TypeWithId extends ARTypeWrapper {

    /**
     * Its own reference to the wrapped type, since the base class keeps its field private.
     */
    private final ARType wrapped;
    /**
     * This id is used only by equals and hashCode; getId still forwards to the wrapped type.
     */
    private final long id;

    public TypeWithId(ARType wrapped, long id) {
        super(wrapped);
        this.wrapped = wrapped;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        TypeWithId that = (TypeWithId) o;
        // Equal only when both the wrapped type and the id match: the same type tagged 1 and 2
        // gives two different set entries.
        return Objects.equals(wrapped, that.wrapped) &&
                Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() { return Objects.hash(wrapped, id);}
}
