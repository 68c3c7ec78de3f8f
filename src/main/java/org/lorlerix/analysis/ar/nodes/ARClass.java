/*
 * Class node of the abstract representation, with superclass expressions read by Gson from the
 * superclass_expressions key. Once resolved superclasses are passed to expandSuperclasses,
 * getDirectSubtypes adds their direct subtypes to the class's own, so getConstructor and inherited
 * name lookups through getAccessibleTypes also see superclass members. getChildren appends the
 * superclass expressions to the children that ARType reports.
 */
package org.lorlerix.analysis.ar.nodes;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import unnamed.CollectionUtils;
import unnamed.TypeResolver;

public class ARClass extends ARType {

    /**
     * Stays null when the key is absent, which is why getChildren and getSuperClassExpressions
     * check it.
     */
    @SerializedName("superclass_expressions")
    private List<AbstractRepresentationNode> superclassExpressions;
    private List<ARClass> processedSuperclasses = new ArrayList<>();

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R arg) {
        return visitor.visit(this, arg);
    }

    /**
     * Extracts the constructor of the class.
     *
     * @return Extracted constructor (ARMethod) - null if the constructor is not found
     */
    public ARMethod getConstructor() {
        // Searches the union that includes superclass members, so an inherited constructor is
        // returned when the class declares none; with several matches the result depends on that
        // set's iteration order.
        return (ARMethod)
                this.getDirectSubtypes()
                        .stream()
                        .filter(node -> {
                            if (node instanceof ARMethod) {
                                return ((ARMethod) node).isConstructor();
                            }
                            return false;
                        })
                        .findFirst()
                        .orElse(null);
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        ArrayList<AbstractRepresentationNode> children = TypeResolver.toArrayList(super.getChildren());
        if (superclassExpressions != null) {
            children.addAll(superclassExpressions);
        }
        return children;
    }

    @Override
    public Set<ARType> getDirectSubtypes() {
        return CollectionUtils.union(super.getDirectSubtypes(), getSuperclassesMethods());
    }

    public List<ARClass> getProcessedSuperclasses() {
        return processedSuperclasses;
    }

    /**
     * The single identity set is filled in place on each step, which works for this sequential
     * stream; superclasses A with {m1} and B with {m2} give {m1, m2}, and no superclasses give an
     * empty set.
     */
    private Set<ARType> getSuperclassesMethods() {
        return processedSuperclasses.stream()
                .map(ARType::getDirectSubtypes)
                .reduce(CollectionUtils.newSet(), (result, item) -> {
                    result.addAll(item);
                    return result;
                });
    }

    /**
     * Returns a fresh list, so callers cannot change the field; it is empty when there are no
     * expressions.
     */
    public List<AbstractRepresentationNode> getSuperClassExpressions() {
        List<AbstractRepresentationNode> symbols = new LinkedList<>();
        if (this.superclassExpressions != null) {
            symbols.addAll(this.superclassExpressions);
        }
        return symbols;
    }

    /**
     * Adds without removing duplicates, so repeated calls grow the list, though
     * getSuperclassesMethods still folds repeats into one set.
     */
    public void expandSuperclasses(Set<ARClass> superclasses) {
        this.processedSuperclasses.addAll(superclasses);
    }
}
