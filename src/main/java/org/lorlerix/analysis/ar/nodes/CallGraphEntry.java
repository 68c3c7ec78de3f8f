package org.lorlerix.analysis.ar.nodes;

/**
 * Entry of the AR {@link CallGraph}.
 */
public class CallGraphEntry {
}
