package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

import unnamed.ImportParseException;

/**
 * {@code import m}, seen as a call of module {@code m}; its out variable receives the module.
 * {@code module} is the dotted name as written (relative names keep their leading dots); the
 * loader sets the resolved file.
 */
public class Import extends ARInvocation {
    protected String module;
    private transient String importedFilepath;

    public String getModule() {
        return module;
    }

    /**
     * The absolute path of the imported {@code .py} file, null when unresolved.
     *
     * @throws ImportParseException when the node names no module
     */
    public String getImportedFilepath() throws ImportParseException {
        // Checked on every read, so a nameless import throws even when a path was set.
        if (module == null || module.isEmpty()) {
            throw new ImportParseException("import without a module name");
        }
        // Null for an unresolved module rather than an exception.
        return importedFilepath;
    }

    public void setImportedFilepath(String importedFilepath) {
        this.importedFilepath = importedFilepath;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The module is a name, not a child node, so there is nothing to walk.
        return Collections.emptyList();
    }
}
