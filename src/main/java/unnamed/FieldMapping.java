package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A name paired with the set of types mapped to it in the analysis state.
 */
public final class FieldMapping {

    /**
     * The types mapped to the name.
     */
    public final Set<ARType> types;

    /**
     * The mapped name.
     */
    final String name;

    /**
     * The set is kept by reference, so the caller's later changes show through.
     */
    public FieldMapping(String name, Set<ARType> types) {
        this.name = name;
        this.types = types;
    }
}
