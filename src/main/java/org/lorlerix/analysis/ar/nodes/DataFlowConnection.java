/*
 * Edge of the data-flow graph from one OutDataPort to one InDataPort that carries a set of
 * ARTypes. Construction links both ports at once, and disconnect unlinks both.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collections;
import java.util.Set;

public class DataFlowConnection {

    private OutDataPort source;
    private InDataPort destination;
    protected Set<ARType> data;

    public void setData(Set<ARType> data){
        this.data = data;
    }

    public Set<ARType> getData(){
        // A connection whose data was never set, or set to null, reads as an empty set.
        return data!=null? data : Collections.emptySet();
    }

    DataFlowConnection(OutDataPort source, InDataPort destination){
        this.source = source;
        this.destination = destination;
        // The constructor links the ports itself, so creating a connection is enough to join them.
        connect();
    }

    public OutDataPort source(){
        return source;
    }

    public InDataPort destination(){
        return destination;
    }

    protected void connect() {
        // A destination takes one incoming connection; the check runs before either port is
        // touched, so a rejected connection leaves both ports unchanged.
        if(destination.getConnection()!=null){throw new RuntimeException("Destination  connected.");}
        destination.connect(this);
        source.connect(this);
    }

    public void disconnect(){
        source.disconnect(this);
        destination.disconnect();
    }
}
