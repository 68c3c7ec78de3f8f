/*
 * Decorator base for ARType that forwards every overridden call to one wrapped ARType, so a
 * subclass only overrides what it changes, such as identity. Reads and writes both reach the
 * wrapped object: names, scope, data lists, ports, parent, colour and transformer all live in that
 * object. Nothing is stored on the wrapper itself, so any number of wrappers around the same type
 * see each other's changes. Visitors, printing and the id all report the wrapped type.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.Color;
import org.lorlerix.analysis.Transformer;

public abstract class ARTypeWrapper extends ARType {
    /**
     * The delegate for all forwarded calls; it is set once in the constructor and never replaced
     * here.
     */
    private ARType wrapped;

    public ARTypeWrapper(ARType wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R argument) {
        // The wrapped object's own accept runs, so the visitor's visit overload is picked for the
        // wrapped type and it receives the wrapped object, never this wrapper.
        return wrapped.accept(visitor, argument);
    }

    @Override
    public ARTypeEntry getEntry() {
        return wrapped.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return wrapped.getExit();
    }

    @Override
    public void addCallSite(ARInvocation invocation, ARType type) {
        // Call sites are recorded on the wrapped type, so getCallsites through any wrapper of it
        // sees them.
        wrapped.addCallSite(invocation, type);
    }

    @Override
    public void initCfg() {
        wrapped.initCfg();
    }

    @Override
    public List<Location> getLocations() {
        return wrapped.getLocations();
    }

    @Override
    public List<ARType> getDeclarations() {
        return wrapped.getDeclarations();
    }

    @Override
    public List<AbstractRepresentationNode> getCfg() {
        return wrapped.getCfg();
    }

    @Override
    public void addLocation(Location location) {
        wrapped.addLocation(location);
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public void setName(String name) {
        // Renaming through the wrapper renames the shared wrapped type for every other holder of
        // it.
        wrapped.setName(name);
    }

    @Override
    public ARType getAccessibleType(String name) {
        return wrapped.getAccessibleType(name);
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        return wrapped.getAccessibleTypes(name);
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        return wrapped.getAnalysisRoot();
    }

    @Override
    public Set<String> getScope() {
        return wrapped.getScope();
    }

    @Override
    public void addNameToScope(String name) {
        wrapped.addNameToScope(name);
    }

    @Override
    public String toString() {
        // The wrapper prints exactly as the wrapped type, so log output cannot tell the two apart.
        return wrapped.toString();
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // Children, and the descendants below, come from the wrapped tree, so tree walks started
        // at a wrapper go through the wrapped nodes.
        return wrapped.getChildren();
    }

    @Override
    public Set<ARInvocation> getCallsites(ARType type) {
        return wrapped.getCallsites(type);
    }

    @Override
    public List<VariableName> getInData() {
        return wrapped.getInData();
    }

    @Override
    public void setInData(List<VariableName> inData) {
        wrapped.setInData(inData);
    }

    @Override
    public List<VariableName> getOutData() {
        return wrapped.getOutData();
    }

    @Override
    public void setOutData(List<VariableName> outData) {
        wrapped.setOutData(outData);
    }

    @Override
    public ARTypeEntry getEnclosingFunctionEntry() {
        return wrapped.getEnclosingFunctionEntry();
    }

    @Override
    protected void setEnclosingFunctionEntry(ARTypeEntry entry) {
        // This protected setter is reachable because the wrapper shares the wrapped type's
        // package.
        wrapped.setEnclosingFunctionEntry(entry);
    }

    @Override
    public ARType getParent() {
        return wrapped.getParent();
    }

    @Override
    public void setParent(ARType parent) {
        wrapped.setParent(parent);
    }

    @Override
    public Position getPosition() {
        return wrapped.getPosition();
    }

    @Override
    public Set<ARType> getDirectSubtypes() {
        return wrapped.getDirectSubtypes();
    }

    @Override
    public ARFile getARFile() {
        // The search for the enclosing file starts from the wrapped node's parent chain, not from
        // the wrapper.
        return wrapped.getARFile();
    }

    @Override
    public Collection<AbstractRepresentationNode> getDescendants() {
        return wrapped.getDescendants();
    }

    @Override
    public String toCode() {
        return wrapped.toCode();
    }

    @Override
    public Transformer getTransformer() {
        return wrapped.getTransformer();
    }

    @Override
    public void setTransformer(Transformer transformer) {
        wrapped.setTransformer(transformer);
    }

    @Override
    public Color getColor() {
        return wrapped.getColor();
    }

    @Override
    public void setColor(Color color) {
        wrapped.setColor(color);
    }

    @Override
    public Collection<AnalysisNode> getPredecessors() {
        return wrapped.getPredecessors();
    }

    @Override
    public void setPredecessors(Collection<AnalysisNode> predecessors) {
        wrapped.setPredecessors(predecessors);
    }

    @Override
    public Collection<AnalysisNode> getSuccessors() {
        return wrapped.getSuccessors();
    }

    @Override
    public void setSuccessors(Collection<AnalysisNode> successors) {
        wrapped.setSuccessors(successors);
    }

    @Override
    public Set<ARType> getTargets() {
        return wrapped.getTargets();
    }

    @Override
    public Set<String> getNamesUsedInType() {
        return wrapped.getNamesUsedInType();
    }

    @Override
    protected void connectDataEdges(AbstractRepresentationNode node) {
        // Data edges are connected on the wrapped node, so the wrapper owns no ports of its own.
        wrapped.connectDataEdges(node);
    }

    @Override
    public VariableName createNewVarWithUniqueName() {
        return wrapped.createNewVarWithUniqueName();
    }

    @Override
    public ArrayList<InDataPort> getInDataPorts() {
        return wrapped.getInDataPorts();
    }

    @Override
    public ArrayList<OutDataPort> getOutDataPorts() {
        return wrapped.getOutDataPorts();
    }

    @Override
    public void setOutDataPortsValues(Set<ARType> types) {
        wrapped.setOutDataPortsValues(types);
    }

    @Override
    public int getId() {
        // The id is the wrapped type's id, so a wrapper and its wrapped type report the same
        // number.
        return wrapped.getId();
    }
}
