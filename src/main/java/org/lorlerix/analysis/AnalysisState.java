/*
 * Subclasses merge another state into this one with join and copy themselves with clone.
 */
package org.lorlerix.analysis;

public abstract class AnalysisState{
    public abstract void join(AnalysisState other);
    @Override
    public abstract AnalysisState clone();
}
