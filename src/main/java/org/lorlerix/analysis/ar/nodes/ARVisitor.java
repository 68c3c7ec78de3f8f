/*
 * Each node's accept calls visitor.visit(this, context), so the node's static class picks the
 * overload. A visitor subclass overrides only the overloads it needs. A default overload does not
 * pass a subclass node on to its parent's overload. DefaultAssignment and ImportAll go straight to
 * the catch-all, not to the Assignment or Import overloads.
 */
package org.lorlerix.analysis.ar.nodes;

/**
 * Double dispatch over AR nodes: {@code node.accept(visitor, context)} calls the overload for the
 * node's kind. Every overload defaults to the catch-all, so a visitor handles only what it needs.
 *
 * @param <T> the result of a visit
 * @param <R> the context passed along
 */
public abstract class ARVisitor<T, R> {

    /**
     * Receives every node whose own overload is not overridden, so a subclass must decide here
     * what unhandled kinds yield.
     */
    public abstract T visit(AbstractRepresentationNode node, R context);

    /**
     * The cast to the base type is what reaches the catch-all. Without it, the call would resolve
     * to this same overload and recurse until the stack overflows.
     */
    public T visit(ARFile node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(ARClass node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(ARMethod node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(Assignment node, R context) {return visit((AbstractRepresentationNode) node, context);}

    /**
     * To treat defaults like ordinary assignments, override this overload as well as the
     * Assignment one.
     */
    public T visit(DefaultAssignment node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(CompositeExpression node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(Identifier node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(Literal node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(MemberExpression node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(MethodInvocation node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(Import node, R context) {return visit((AbstractRepresentationNode) node, context);}

    /**
     * To treat star imports like ordinary imports, override this overload as well as the Import
     * one.
     */
    public T visit(ImportAll node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(ImportAllReceiver node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(Return node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(ReturnFile node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(UnpackArgument node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(StubNode node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(ARTypeEntry node, R context) {return visit((AbstractRepresentationNode) node, context);}

    public T visit(ARTypeExit node, R context) {return visit((AbstractRepresentationNode) node, context);}
}
