/*
 * Base class for nodes of an analysis graph. Each constructor call takes the next number from a
 * counter shared by every subclass as the node's id, and registers the node under that id in a
 * static map, so a node can be found again from its id alone. Transformer, color, predecessors and
 * successors start null and are filled only through the setters.
 */
package org.lorlerix.analysis;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AnalysisNode {

    /**
     * getAndIncrement keeps ids distinct across threads: the first node gets 0, the next 1, and so
     * on.
     */
    private static AtomicInteger runningId = new AtomicInteger(0);

    /**
     * Nothing in this class removes entries, so a node stays in the map once constructed.
     */
    public static final Map<Integer, AnalysisNode> idToNode = new ConcurrentHashMap<>();

    protected int id;
    Transformer transformer;
    Color color;
    Collection<AnalysisNode> predecessors;
    Collection<AnalysisNode> successors;

    public AnalysisNode() {
        id = runningId.getAndIncrement();
        idToNode.put(id, this);
    }

    public int getId() {
        return id;
    }

    public Transformer getTransformer() {
        return transformer;
    }

    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Collection<AnalysisNode> getPredecessors() {
        return predecessors;
    }

    public void setPredecessors(Collection<AnalysisNode> predecessors) {
        this.predecessors = predecessors;
    }

    public Collection<AnalysisNode> getSuccessors() {
        return successors;
    }

    public void setSuccessors(Collection<AnalysisNode> successors) {
        this.successors = successors;
    }
}
