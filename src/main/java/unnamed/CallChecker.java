package unnamed;

import java.io.File;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Checks whether a file can be reached by calls at an invocation, directly or indirectly.
 *
 */
public interface CallChecker {

    /**
     * Tells whether the file is reached directly by the invocation in the given state.
     */
    boolean isDirectCall(TypeAnalysisState state, File file, ARInvocation invocation);

    /**
     * Tells whether the file is reached indirectly by the invocation in the given state.
     */
    boolean isIndirectCall(TypeAnalysisState state, File file, ARInvocation invocation);
}
