/*
 * Tree node for a call: a target expression, argument expressions and the names of any named
 * parameters, visited through the ARVisitor overload for MethodInvocation.
 */
package org.lorlerix.analysis.ar.nodes;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.TypeResolver;

public class MethodInvocation extends ARInvocation {
    /**
     * Gson fills this field from the JSON key named_parameters.
     */
    @SerializedName("named_parameters")
    List<String> namedParameters;
    AbstractRepresentationNode target;
    List<AbstractRepresentationNode> arguments;

    public AbstractRepresentationNode getTarget() {
        return target;
    }

    public List<AbstractRepresentationNode> getArguments() {
        return arguments;
    }

    /**
     * Returns a copy, so callers cannot change the stored names; the field must be non-null, as
     * copying null throws.
     */
    public List<String> getNamedParameters() {return new ArrayList<>(namedParameters);}

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {return visitor.visit(this, context);}

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The children are the arguments in order, then the target last.
        ArrayList children = TypeResolver.toArrayList((Iterable) arguments);
        children.add(target);
        return children;
    }

    public boolean isMemberInvocation() {
        // A call counts as a member call exactly when its target is a MemberExpression node.
        return target instanceof MemberExpression;
    }

    @Override
    public String toString() {
        return "MethodInvocation{" +
                "target=" + target +
                ", arguments=" + arguments +
                '}';
    }
}
