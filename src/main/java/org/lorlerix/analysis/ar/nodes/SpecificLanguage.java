package org.lorlerix.analysis.ar.nodes;

/**
 * Source language of an AR {@link CallGraph}.
 */
public enum SpecificLanguage {
}
