package org.lorlerix.analysis.ar.nodes;

/**
 * Input slot of a node; holds at most one connection, whose data is the set of incoming types.
 */
public class InDataPort {
    private DataFlowConnection connection;

    /**
     * Appends the new port to the owner's in-ports.
     */
    public InDataPort(AbstractRepresentationNode owner) {
        // An in-port's index is its place in the owner's list, so creation order decides which
        // port is in-port 0.
        owner.getInDataPorts().add(this);
    }

    public DataFlowConnection getConnection() {
        return connection;
    }

    void connect(DataFlowConnection connection) {
        // A later connect replaces the earlier one; a port holds one connection.
        this.connection = connection;
    }

    void disconnect() {
        this.connection = null;
    }
}
