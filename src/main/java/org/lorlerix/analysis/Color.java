package org.lorlerix.analysis;

/**
 * Visit mark of an analysis node (unvisited, in progress, done).
 */
public enum Color {
    /**
     * Declaration order follows a node's progress, so ordinal() only rises as a node advances.
     */
    WHITE, GRAY, BLACK
}
