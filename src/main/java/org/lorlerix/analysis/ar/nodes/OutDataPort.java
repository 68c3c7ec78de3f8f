package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Output side of a producer node, with one connection per consuming in-port.
 */
public class OutDataPort {
    /**
     * Kept in connect order; a list, so the same connection can appear twice.
     */
    private final List<DataFlowConnection> connections = new ArrayList<>();

    /**
     * Appends the new port to the owner's out-ports.
     */
    public OutDataPort(AbstractRepresentationNode owner) {
        owner.getOutDataPorts().add(this);
    }

    public List<DataFlowConnection> getConnections() {
        return connections;
    }

    void connect(DataFlowConnection connection) {
        connections.add(connection);
    }

    void disconnect(DataFlowConnection connection) {
        // List.remove drops only the first equal entry.
        connections.remove(connection);
    }
}
