/*
 * Call graph holder that indexes method definitions by the source lines they span and keeps a
 * running id counter and a list of all nodes; an optional language setting is fixed at
 * construction.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public class CallGraph {

    private CallGraphEntry callGraphEntry;
    /**
     * Source line number to the set of definitions covering that line; nested or overlapping
     * definitions share a line's set.
     */
    private Map<Integer, Collection<ARType>> sourceToElement = new HashMap<>();
    private int nextId = 0;
    private Collection<ARType> allNodes = new LinkedList<>();

    public Collection<ARType> getAllNodes() {return allNodes;}

    /**
     * Post-increment hands out 0, 1, 2 and so on in call order.
     */
    private int nextId() {return nextId++;}

    private final SpecificLanguage specificLanguage;

    public CallGraph(SpecificLanguage specificLanguage) {
        this.specificLanguage = specificLanguage;
    }

    public CallGraph() {
        this(null);
    }


    protected void addLocation(ARType methodDefinition, Location location) {
        Integer startLine = location.getStart().getLine();
        for (int line = startLine; line <= location.getEnd().getLine(); line++) {
            // Creates the set only the first time a line is seen, so later definitions join the
            // existing set.
            sourceToElement.putIfAbsent(line, new HashSet<>());
            sourceToElement.get(line).add(methodDefinition);
        }
    }

}
