package org.lorlerix.analysis.ar.nodes;

/**
 * A node whose targets the engine resolves, enters and links: a call or an import.
 */
public abstract class ARInvocation extends AbstractRepresentationNode {
}
