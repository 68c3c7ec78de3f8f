package unnamed;

import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Takes an {@link AbstractRepresentationNode} and traverses the tree using a standard visitor,
 * then returns a {@link Transformer} than can be used to transform the
 * {@link TypeAnalysisState} according to the node.
 */
public class StateTransformers {

    /**
     * Creates a transformer from an AR node
     *
     * @param entry           The entry point of the AR
     * @param files           the files used to resolve unknown names
     * @param callChecker     the call checker
     * @param targetName      the name of the call whose result is the enclosing class's superclasses
     * @return a transformer
     */
    static Transformer<TypeAnalysisState> createTransformer(
            AbstractRepresentationNode entry,
            Set<ARFile> files,
            CallChecker callChecker,
            String targetName) {
		// The tree is visited once here; the resulting consumer is reused on every application of
		// the transformer.
		final Consumer<TypeAnalysisState> consumer = (Consumer<TypeAnalysisState>) entry.accept(
                new DataFlowVisitor(files, callChecker, targetName),
                null);

        // Each application works on a clone, so the input state is left unchanged.
        return state -> {
            // copy the state
            final TypeAnalysisState currentState = state.clone();
            consumer.accept(currentState);
            return currentState;
        };
    }
}
