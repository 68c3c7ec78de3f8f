/*
 * Supplies the hooks shared by concrete analyses: an empty type state as the starting point, a
 * transformer for each representation node built from the subclass's root files and the call
 * checker, seeding of a constructor's result, and import checks handed to the checker. Subclasses
 * only supply the root files.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public abstract class BaseAnalysis extends AnalysisHooks {
	private final StateTransformers factory = new StateTransformers();
	public final CallChecker resolver;
	
	public BaseAnalysis(final CallChecker resolver) {
		this.resolver = resolver;
	}

	@Override
	public final AnalysisState createEmptyState() {
		return TypeAnalysisState.empty();
	}
	
	@Override
	public final Transformer createTransformer(final AnalysisNode node) {
		// The cast assumes every analysed node is a representation node, and getRootFiles is
		// called again for each transformer created.
		return StateTransformers.createTransformer((AbstractRepresentationNode)node, getRootFiles(), resolver, "super");
	}
	
	@Override
	public final void initConstructorState(final AnalysisState exitState, final ARMethod method) {
		final TypeAnalysisState castedState = (TypeAnalysisState) exitState;
		// Maps the method's first out-data name to a singleton of its parent type, so a
		// constructor's result resolves to its class; getOutData must be non-empty or get(0)
		// throws.
		castedState.addMapping(method, 
				method.getOutData().get(0).getName(), 
				Collections.singleton(method.getParent()));
	}
	
	@Override
	public final boolean checkImport(final TypeAnalysisState state, final File file, final ARInvocation invocation) {
		return resolver.isDirectCall(state, file, invocation);
	}

	protected abstract Set<ARFile> getRootFiles();
}
