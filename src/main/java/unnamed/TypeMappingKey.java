package unnamed;

import java.util.Objects;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * The keys in the {@link TypeAnalysisState}'s type mapping.
 */
public final class TypeMappingKey {

    /**
     * The type of the item being mapped.
     */
    public ARType type;
    /**
     * The name of the item being mapped.
     */
    public String name;

    private TypeMappingKey(ARType type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Equality and hashing use only type and name, so keys work as map lookups.
     */
    @Override
    public final boolean equals(Object instance) {
        if (this == instance) {
            return true;
        }

        if (instance == null || getClass() != instance.getClass()) {
            return false;
        }

        TypeMappingKey that = (TypeMappingKey) instance;
        return Objects.equals(type, that.type) && Objects.equals(name, that.name);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public final String toString() {
        return "TypeMappingKey(" + type + ", '" + name + '\'' + ')';
    }

    /**
     * The tag argument is ignored; it only gives this constructor a public signature.
     */
    public TypeMappingKey(ARType type, String name, byte tag) {
        this(type, name);
    }
}
