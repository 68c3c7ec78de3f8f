/*
 * Wraps an ARMethod and forwards each overridden call to it, so a subclass can change a few
 * behaviours while the CFG, scope, data ports, call sites, graph edges, locations and id are all
 * read from and written to the wrapped method. Because setters forward too, changes made through
 * one wrapper are seen by the wrapped method and by any other wrapper around it. The wrapper
 * object still runs the ARType constructor, so it owns an entry, an exit and a registry id that
 * the forwarded getters never return.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.Color;
import org.lorlerix.analysis.Transformer;

public abstract class ARMethodWrapper extends ARMethod {
    /**
     * Every forwarding method dereferences this field, so it must be set before the first
     * forwarded call.
     */
    protected ARMethod wrapped;

    protected ARMethodWrapper(ARMethod method) {
        this.wrapped = method;
    }

    /**
     * Leaves wrapped null; a subclass using this constructor has to assign wrapped itself.
     */
    protected ARMethodWrapper() {
    }

    @Override
    public void setConstructor(boolean constructor) {
        wrapped.setConstructor(constructor);
    }

    @Override
    public String getVarargs() {
        return wrapped.getVarargs();
    }

    @Override
    public String getKwargs() {
        return wrapped.getKwargs();
    }

    @Override
    public List<String> getParameters() {
        return wrapped.getParameters();
    }

    @Override
    public boolean isConstructor() {
        return wrapped.isConstructor();
    }

    @Override
    public boolean isInstanceMethod() {
        return wrapped.isInstanceMethod();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R arg) {
        // Visitors get whatever the wrapped method's accept passes them, so dispatch follows the
        // wrapped node unless a subclass overrides this.
        return wrapped.accept(visitor, arg);
    }

    @Override
    public List<AbstractRepresentationNode> getCfg() {
        return wrapped.getCfg();
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public ARType getAccessibleType(String name) {
        return wrapped.getAccessibleType(name);
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        return wrapped.getAccessibleTypes(name);
    }

    /**
     * The root is computed and cached in the wrapped method's own fields, so later calls through
     * any wrapper reuse it.
     */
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
        // ARType.toString prints the simple class name of the wrapped object, so logs show the
        // wrapped method rather than the wrapper.
        return wrapped.toString();
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return wrapped.getChildren();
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
    public Collection<AbstractRepresentationNode> getDescendants() {
        return wrapped.getDescendants();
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
    public void setName(String name) {
        wrapped.setName(name);
    }

    @Override
    public ARTypeEntry getEntry() {
        return wrapped.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return wrapped.getExit();
    }

    /**
     * Records land in the wrapped method's CallSites, so getCallsites and getTargets through any
     * wrapper see them.
     */
    @Override
    public void addCallSite(ARInvocation invocation, ARType t) {
        wrapped.addCallSite(invocation, t);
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
    public Set<String> getNamesUsedInType() {
        return wrapped.getNamesUsedInType();
    }

    @Override
    public void addLocation(Location location) {
        wrapped.addLocation(location);
    }

    @Override
    protected void connectDataEdges(AbstractRepresentationNode node) {
        wrapped.connectDataEdges(node);
    }

    /**
     * ARType's constructor calls this while building the wrapper, before wrapped is assigned; the
     * forward throws NullPointerException, which that constructor catches, so the wrapper adds no
     * output variable of its own.
     */
    @Override
    public VariableName createNewVarWithUniqueName() {
        return wrapped.createNewVarWithUniqueName();
    }

    @Override
    public Set<ARInvocation> getCallsites(ARType type) {
        return wrapped.getCallsites(type);
    }

    @Override
    public Set<ARType> getTargets() {
        return wrapped.getTargets();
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
        wrapped.setEnclosingFunctionEntry(entry);
    }

    @Override
    public ARFile getARFile() {
        return wrapped.getARFile();
    }

    @Override
    public String toCode() {
        return wrapped.toCode();
    }

    @Override
    public void setOutDataPortsValues(Set<ARType> outDataPortsValues) {
        wrapped.setOutDataPortsValues(outDataPortsValues);
    }

    /**
     * Differs from the wrapper's own id in AnalysisNode.idToNode, which maps to the wrapper
     * object.
     */
    @Override
    public int getId() {
        return wrapped.getId();
    }
}
