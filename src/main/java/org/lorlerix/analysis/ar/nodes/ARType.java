package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;

import unnamed.NullChecks;
import unnamed.CfgChainConnector;
import unnamed.TypeResolver;

/**
 * Base class of scoped nodes that own a control-flow graph, entry and exit nodes, and call sites.
 */
public abstract class ARType extends AbstractRepresentationNode {
    /**
     * Shared random source that createNewVarWithUniqueName uses for generated variable names.
     */
    private static Random rand = new Random();

    protected String name;
    protected List<ARType> declarations;
    protected List<AbstractRepresentationNode> cfg;
    protected Set<String> scope = new HashSet<>();
    protected AbstractRepresentationNode root;
    protected CallSites callSites;
    ARTypeExit exit;
    ARTypeEntry entry;
    private List<Location> locations = new LinkedList<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getFilepath() {
        return this.getARFile().getFilepath();
    }

    public ARTypeEntry getEntry() {
        return entry;
    }

    public ARTypeExit getExit() {
        return exit;
    }

    ARType() {
        // For classes whose name contains "LazyARFile", entry, exit and callSites stay null, so
        // getEntry, getCallsites and addCallSite fail or return null on them.
        if (!this.getClass().getName().contains("LazyARFile")) {
            this.exit = new ARTypeExit(this);
            this.entry = new ARTypeEntry(this, this.exit);
            this.exit.setEntry(this.entry);
            this.callSites = new CallSites();
            // The NullPointerException is swallowed in case outData is not yet set when this
            // constructor runs; the node then has no generated output variable.
            try {
                this.outData.add(this.createNewVarWithUniqueName());
            } catch (NullPointerException ignored) {
                //ignored
            }
        }
    }

    /**
     * Add a call site
     *
     * @param invocation the ARInvocation object in which the call occurs
     * @param t          the ARMethod called in the ARInvocation
     */
    public void addCallSite(ARInvocation invocation, ARType t) {
        // A bound method is recorded under the method it invokes, so lookups by the plain method
        // find this call site.
        if (t instanceof BoundedMethod)
            t = ((BoundedMethod) t).getInvoked();
        this.callSites.add(invocation, t);
    }

    /**
     * The stub must sit at index 0 before the receivers are inserted, and class declarations and
     * the file return are appended after the existing nodes.
     */
    public void initCfg() {
        if (cfg == null) {
            cfg = new LinkedList<>();
        }
        StubNode stubNode = new StubNode(this);
        cfg.add(0, stubNode);
        addImportAllReceivers();
        //Adding class declarations to CFG
        addClassDeclarations();
        if (this instanceof ARFile) {
            //Adding return file statement
            ReturnFile returnFile = new ReturnFile((ARFile) this);
            cfg.add(returnFile);
        }
    }

    /**
     * Add class declarations to the ARType CFG.
     */
    private void addClassDeclarations() {
        this.getDeclarations().stream()
                .filter(d -> d instanceof ARClass)
                .map(d -> (ARClass) d)
                .forEach(cfg::add);
    }


    /**
     * Insert an ImportAllReceiver right after every ImportAll node of the CFG.
     */
    private void addImportAllReceivers() {
        // Indices are collected first and inserted from last to first, so earlier insertions never
        // shift later positions; with imports at 2 and 5, inserting at 6 and then 3 keeps both
        // right.
        List<Integer> importIndices = new ArrayList<>();
        for (int i = 0; i < cfg.size(); i++) {
            if (cfg.get(i) instanceof ImportAll)
                importIndices.add(i);
        }
        for (int i = importIndices.size() - 1; i >= 0; i--)
            cfg.add(importIndices.get(i) + 1, new ImportAllReceiver(this));
    }


    public List<Location> getLocations() {
        return locations;
    }

    public List<ARType> getDeclarations() {
        if (this.declarations != null) {
            return this.declarations;
        }
        return Collections.emptyList();
    }

    public Set<String> getNamesUsedInType() {
        // Nested types are skipped, so only names used directly in this type's own statements
        // count; cfg must already be set.
        return this.cfg.stream()
                .filter(x -> !(x instanceof ARType))
                .flatMap(x -> x.getDescendants().stream())
                .filter(x -> x instanceof Identifier)
                .map(x -> ((Identifier) x).getName())
                .collect(Collectors.toSet());
    }

    public List<AbstractRepresentationNode> getCfg() {
        if (cfg != null) {
            return cfg;
        }
        return Collections.emptyList();
    }

    /**
     * Add a location in which this element is used, if that location is not already registered.
     *
     * @param location the location to register
     */
    public void addLocation(Location location) {
        if (!locations.contains(location)) {
            locations.add(location);
        }
    }

    public String getName() {
        return this.name;
    }

    /**
     * Get a type that has a specific name and can be resolved from within the current
     * scope.
     *
     * @param typeName - the name of required type
     * @return The ARType of the resolved symbol
     */
    public ARType getAccessibleType(String typeName) {
        // The first match in lexical order wins, so a name declared nearer shadows the same name
        // further out.
        return getAccessibleTypesByLexicalOrder().stream()
                .filter(x -> x.getName().equals(typeName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Get the types that have a specific name, searching the direct subtypes first
     * and then the enclosing scopes.
     *
     * @param typeName - the name of required type
     * @return Set of ARTypes of the resolved symbol
     */
    public Set<ARType> getAccessibleTypes(String typeName) {
        Set<ARType> suspects;
        // Looks outward only when no direct subtype has the name, and returns every direct match
        // when there are several.
        if ((suspects = getDirectSubtypes().stream()
                .filter(x -> x.getName().equals(typeName))
                .collect(Collectors.toSet())).isEmpty()) {
            if (getParent() == null) {
                return Collections.emptySet();
            } else {
                return getParent().getAccessibleTypes(typeName);
            }
        } else {
            return suspects;
        }
    }

    /**
     * Built once and cached; later calls return the same root without connecting again.
     */
    public AnalysisNode getAnalysisRoot() {
        if (root != null) {
            return root;
        }

        // With an empty cfg, root stays null and connectDataEdges then throws a
        // NullPointerException.
        if (cfg.size() > 0) {
            this.chainConnect(new ArrayList<>(cfg));
            this.cfg.forEach(x -> x.setEnclosingFunctionEntry(this.entry));
            this.root = cfg.stream()
                    .findFirst()
                    .get();
        }
        this.connectDataEdges(root);

        return root;
    }

    /**
     * Walks backwards from root's predecessors, linking each input variable to the nearest earlier
     * node that outputs it.
     */
    protected void connectDataEdges(AbstractRepresentationNode root) {
        //Add DataFlowConnection between every inData & outData
        LinkedList<AnalysisNode> workList = new LinkedList<>();
        workList.addAll(root.getPredecessors());
        while (!workList.isEmpty()) {
            AbstractRepresentationNode curr = getAbstractRepresentationNode(workList);
            List<VariableName> variableNames = curr.getInData();

            if (variableNames.size() > 0) {
                for (int i = 0; i < variableNames.size(); i++) {
                    InDataPort inDataPort = new InDataPort(curr);
                    VariableName variableName = variableNames.get(i);
                    //find matched outDataPort
                    AbstractRepresentationNode matchedNode = null;
                    Collection<AnalysisNode> predecessors = curr.getPredecessors();
                    // This loop only ends once a predecessor outputs the variable; following a
                    // single predecessor each step assumes a straight chain.
                    while (matchedNode == null) {
                        //assertion: curr node has only one predecessor
                        assert predecessors.size() == 1;
                        AbstractRepresentationNode predecessor = (AbstractRepresentationNode) predecessors.iterator().next();
                        List<VariableName> outData = predecessor.getOutData();
                        for (VariableName outDataVariable : outData) {
                            //for every variable in outData
                            if (outDataVariable.equals(variableName)) {
                                matchedNode = predecessor;
                                break;
                            }
                        }
                        predecessors = predecessor.getPredecessors();
                    }
                    OutDataPort outDataPort = new OutDataPort(matchedNode);
                    new DataFlowConnection(outDataPort, inDataPort);
                }
            }
            // inData and outData are cleared after linking, so a second pass over the same nodes
            // would fail.
            curr.inData = null;
            curr.outData = null;
            updateWorkList(root, workList, curr);
        }
    }

    private AbstractRepresentationNode getAbstractRepresentationNode(LinkedList<AnalysisNode> workList) {
        return (AbstractRepresentationNode) workList.poll();
    }

    private void updateWorkList(AbstractRepresentationNode root, LinkedList<AnalysisNode> workList, AbstractRepresentationNode curr) {
        if (curr.getPredecessors() != null && curr.getPredecessors().size() > 0) {
            curr.getPredecessors().forEach(x -> {
                // The chain is circular, so stopping at root ends the walk after one full turn.
                if (!root.equals(x)) {
                    workList.add(x);
                }
            });
        }
    }

    public Set<String> getScope() {
        Set<String> result = new HashSet<>();
        if (scope != null) {
            result.addAll(scope);
        }

        return result;
    }

    public void addNameToScope(String name) {
        if (!NullChecks.isNullOrEmpty(name)) {
            this.scope.add(name);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName()).append("{");
        sb.append("name='").append(name).append('\'');
        sb.append(", parent=").append(getParentName());
        sb.append('}');
        return sb.toString();
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return TypeResolver.concat(getCfg(), getDeclarations());
    }

    /**
     * Get the types that are accessible in the current scope.
     * The types are returned in the order as imposed by the lexical scoping rules.
     *
     * @return List of the lexically accessible types.
     */
    private List<ARType> getAccessibleTypesByLexicalOrder() {
        List<ARType> children = new ArrayList<>(this.getDirectSubtypes());
        // A type nested in a class cannot see itself by bare name; elsewhere it is visible after
        // its own subtypes.
        if (!(this.parent instanceof ARClass)) {
            children.add(this);
        }
        // Move by scope up from current parent to root (file), gather all accessible types
        ARType currentParent = this.parent;
        while (currentParent != null) {
            children.add(currentParent);
            if (currentParent instanceof ARFile) {
                // add all types of the file
                children.addAll(currentParent.getDirectSubtypes());
            }
            currentParent = currentParent.parent;
        }
        return children;
    }

    /**
     * Create a variable with a random name and add that name to the current scope.
     *
     * @return the new variable name
     */
    public VariableName createNewVarWithUniqueName() {
        // Names are random values in [0, Integer.MAX_VALUE), so duplicates are unlikely but not
        // ruled out.
        String name = String.valueOf(rand.nextInt(Integer.MAX_VALUE));
        this.addNameToScope(name);
        return new VariableName(name);
    }

    public Set<ARInvocation> getCallsites(ARType type) {
        return this.callSites.getCallsites(type);
    }

    private String getParentName() {
        if (parent == null) {
            return "None";
        }
        return parent.getName();
    }

    public Set<ARType> getTargets() {
        return this.callSites.getTargets();
    }

    private void chainConnect(List<AnalysisNode> children) {
        CfgChainConnector connector = new CfgChainConnector(this);
        for (int i = 0; i < children.size(); i++) {
            AnalysisNode a = children.get(i);
            // The modulo links the last node back to the first; with 3 nodes the pairs are 0→1,
            // 1→2 and 2→0.
            AnalysisNode b = children.get((i + 1) % children.size());
            ((AbstractRepresentationNode) a).accept(connector, (AbstractRepresentationNode) b);
        }
    }
}
