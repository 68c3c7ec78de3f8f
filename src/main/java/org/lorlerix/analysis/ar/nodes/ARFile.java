package org.lorlerix.analysis.ar.nodes;

import java.util.LinkedHashSet;
import java.util.Set;

import unnamed.CollectionUtils;

/**
 * Root node of one module: its canonical path and, as name, the module name.
 */
public class ARFile extends ARType {
    protected String filepath;
    /**
     * Top-level types of the files imported with {@code from m import *}.
     */
    private transient Set<ARType> importedTypes = new LinkedHashSet<>();
    /**
     * The file's own direct subtypes; its nodes do not change once it is loaded.
     */
    private transient Set<ARType> ownSubtypes;

    public ARFile() {
    }

    /**
     * Overrides ARType's version, which asks the enclosing file and so would call itself.
     */
    @Override
    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    /**
     * Makes the top-level types of {@code imported} accessible from this file.
     */
    public void expandAccessibleTypes(ARFile imported) {
        // Takes the imported file's accessible types at the time of this call, its own star
        // imports included; types it gains later are not added here.
        importedTypes.addAll(imported.getDirectSubtypes());
    }

    @Override
    public Set<ARType> getDirectSubtypes() {
        if (ownSubtypes == null) {
            ownSubtypes = super.getDirectSubtypes();
        }
        // Imports are kept apart from the cached own subtypes, so imports added after the first
        // call still appear.
        return CollectionUtils.union(ownSubtypes, importedTypes);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}
}
