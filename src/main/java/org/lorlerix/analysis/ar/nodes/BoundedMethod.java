/*
 * Method wrapper that pairs an invoked ARMethod with a bounding ARType and gives the pair its own
 * entry and exit nodes, its own call-site record and one fresh output variable. All other calls
 * still reach the invoked method through the wrapped field, and equality depends on the pair
 * alone.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

import org.lorlerix.analysis.AnalysisNode;

public class BoundedMethod extends ARMethodWrapper {
    private ARMethod invoked = null;
    private ARType bounding = null;

    private BoundedMethod() {
    }

    public BoundedMethod(ARMethod invoked, ARType bounding) {
        this.invoked = invoked;
        this.bounding = bounding;
        // Pointing wrapped at the invoked method makes the inherited forwarding methods act on it.
        this.wrapped = invoked;
        this.exit = new ARTypeExit(this);
        // The exit is created first because the entry needs it; the exit is then linked back to
        // that entry, so the two refer to each other.
        this.entry = new ARTypeEntry(this, exit);
        exit.setEntry(entry);
        this.callSites = new CallSites();
        // The single output variable gets a name made unique through createNewVarWithUniqueName.
        this.outData.add(createNewVarWithUniqueName());
    }

    @Override
    public void addCallSite(ARInvocation node, ARType type) {callSites.add(node, invoked);}

    public ARType getBounding() {
        return bounding;
    }

    public ARMethod getInvoked() {
        return invoked;
    }

    @Override
    public String toString() {
        return "BoundedMethod{" +
                "invoked=" + super.toString() +
                ", bounding=" + bounding +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        BoundedMethod that = (BoundedMethod) o;
        // Two wrappers of the same method with equal bounding types are equal and hash alike, so a
        // set keeps only one such pairing.
        return Objects.equals(invoked, that.invoked) &&
                Objects.equals(bounding, that.bounding);
    }

    @Override
    public int hashCode() {
        return Objects.hash(invoked, bounding);
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        return invoked.getAnalysisRoot();
    }
}
