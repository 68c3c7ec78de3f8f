package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A {@code def}. The parameters include {@code self}; {@code *args} and {@code **kwargs} are kept
 * apart and are null when absent.
 */
public class ARMethod extends ARType {
    /**
     * May stay null until getParameters creates it, so read it through the getter.
     */
    protected List<String> parameters;
    protected String varargs;
    protected String kwargs;
    protected boolean constructor;
    protected boolean instanceMethod;
    /**
     * The method's direct subtypes; its nodes do not change once it is loaded.
     */
    private transient Set<ARType> subtypes;

    protected ARMethod() {
    }

    /**
     * True for a class's {@code __init__}.
     */
    public boolean isConstructor() {
        return constructor;
    }

    public void setConstructor(boolean constructor) {
        this.constructor = constructor;
    }

    public String getVarargs() {
        return varargs;
    }

    public String getKwargs() {
        return kwargs;
    }

    public List<String> getParameters() {
        // Creates and stores a mutable empty list, so additions through the returned list are
        // kept.
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        return parameters;
    }

    /**
     * True for a method of a class that is neither a static nor a class method.
     */
    public boolean isInstanceMethod() {
        return instanceMethod;
    }

    @Override
    public Set<ARType> getDirectSubtypes() {
        if (subtypes == null) {
            // Cached and read-only once computed; unlike ARFile, nothing imported is merged in.
            subtypes = Collections.unmodifiableSet(super.getDirectSubtypes());
        }
        return subtypes;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}
}
