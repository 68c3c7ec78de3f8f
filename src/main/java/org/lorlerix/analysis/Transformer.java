package org.lorlerix.analysis;

/**
 * The transfer function of one chain node: maps the state before the node to the state after it.
 */
@FunctionalInterface
public interface Transformer<S extends AnalysisState> {
    /**
     * The single abstract method lets a lambda serve as a node's transfer function.
     */
    S transform(S state);
}
