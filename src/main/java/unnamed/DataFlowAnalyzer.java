/*
 * Runs a worklist fixpoint over the representation graph, keyed by a node id paired with the
 * context state its body was entered with. analyze seeds each entry's root, creates transformers
 * once per parent type, applies the node's transformer, then either resolves the calls at an
 * invocation or re-queues successors whose joined state or out-data changed. Calls enter the
 * target body with bound arguments, or reuse an exit state cached per entry and entering state.
 * When a stub node adds nothing new, processType trims the exit state and sends it to the
 * successors of the exit's callers. The hooks supply states, transformers, file resolution and
 * argument binding.
 */
package unnamed;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;
import org.lorlerix.analysis.ar.nodes.ARTypeExit;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.Position;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public class DataFlowAnalyzer implements AnalysisEngine {
	/**
	 * Latest state per (node id, context) pair; one node can hold several states, one for each
	 * context it is reached under.
	 */
	private Map<Pair<Integer, AnalysisState>, AnalysisState> analysisStates;
	/**
	 * Written alongside analysisStates on every storeState; processType asks whether its stored
	 * state contains an input context. Unlike analysisStates it is recreated on each analyze call.
	 */
	private StateMap<Pair<Integer, AnalysisState>, AnalysisState> stateStore;
	/**
	 * Exit state of a body per entry and entering state, so a repeated call with an equal state
	 * can skip re-analysing the body.
	 */
	private Map<Pair<ARTypeEntry, AnalysisState>, AnalysisState> exitStates;
	/**
	 * Entries are appended with add, but later items are pushed to the front and poll takes from
	 * the front, so newly reached nodes run first.
	 */
	private LinkedList<Pair<Integer, AnalysisState>> worklist;
	private AnalysisHooks hooks;
	private final Consumer<String> logger;
	
	public DataFlowAnalyzer() {
		this(m -> {});
	}
	
	public DataFlowAnalyzer(final Consumer<String> logger) {
		this.logger = logger;
		analysisStates = new HashMap<>();
		exitStates = new HashMap<>();
	}

	@Override
	public final void analyze(final Set<ARTypeEntry> entries, final AnalysisHooks analysisHooks) {
		hooks = analysisHooks;
		worklist = new LinkedList<>();
		stateStore = StateMaps.create();
		// One shared empty state is the context for every entry root.
		final AnalysisState entryState = analysisHooks.createEmptyState();
		
		entries.forEach(entry -> {
			final Pair<Integer, AnalysisState> entryPair = new Pair<>(entry.getType().getAnalysisRoot().getId(), entryState);
			worklist.add(entryPair);
			storeState(entryState, entryPair);
		});
		
		// Each parent's transformers are created once, on the first item polled from its body;
		// class parents are only marked.
		final Set<ARType> initializedParents = new HashSet<>();
		
		while (!worklist.isEmpty()) {
			final var readyItem = worklist.poll();
			final ARType parent = getNode(readyItem.first).getParent();
			if (!initializedParents.contains(parent)) {
				if (!(parent instanceof ARClass)) {
					initTransformers(parent.getEntry());
				}
				initializedParents.add(parent);
			}

			final AnalysisState inputState = readyItem.second;
			// The transformed state is the one currently stored for this pair, which a later join
			// may have replaced after queuing; readyItem.second is only the context.
			final AnalysisState newInputState = analysisStates.get(readyItem);
			assert newInputState != null;
			
			final AbstractRepresentationNode node = getNode(readyItem.first);
			final Transformer transformer = node.getTransformer();
			// Captured before transforming so the comparison afterwards detects whether the
			// transformer rewrote any connection's data.
			final List<Set<ARType>> oldData = collectOutData(node);
			assert transformer != null;
			final AnalysisState newOutputState = transformer.transform(newInputState);
			
			if (node instanceof ARInvocation) {
				final ARInvocation invocation = (ARInvocation) node;
				// The joined state is stored under the invocation's id, then a clone of it is used
				// for resolving and entering targets.
				final AnalysisState joinedState = this.combineState(invocation, inputState, newOutputState);
				storeState(joinedState, new Pair<>(invocation.getId(), inputState));
				final TypeAnalysisState invocationState = (TypeAnalysisState) joinedState.clone();
				Set<ARType> targets;
				try {
					targets = resolveInvocation(invocation, invocationState, readyItem, inputState);
				} catch (Exception e) {
					logger.accept("missing target in invokePossibleTargets " + e.getMessage()
							+ "  ,Invocation:" + invocation.toCode());
					targets = new HashSet<>();
				}
				invokeTargets(invocationState, invocation, inputState, readyItem, targets);
			}
			else {
				// A change in out-data forces successors to be re-queued even when their joined
				// state is unchanged.
				final boolean dataUpdated = !oldData.equals(collectOutData(node));
				propagateToSuccessors(inputState, node, newOutputState, node.getSuccessors(), dataUpdated);
			}
		}
	}

	/**
	 * For a method call, targets are the union of getCallTargets over every type in the first
	 * in-port's data, starting from an empty set; for an import, the single file it names. Any
	 * other invocation kind throws UnsupportedOperationException.
	 */
	private Set<ARType> resolveInvocation(final ARInvocation node, final AnalysisState newOutputState,
			final Pair<Integer, AnalysisState> readyItem, final AnalysisState inputState) {
		Set<ARType> targets;
		if (node instanceof MethodInvocation) {
			targets = CollectionUtils.newSet();
			final Set<ARType> container = ((MethodInvocation) node)
					.getInDataPorts().get(0).getConnection().getData();
			
			targets = container.stream()
				.map(this::getCallTargets)
				.reduce(targets, CollectionUtils::union);
		} 
		else if (node instanceof Import) {
			try {
				ARFile type = null;
				if (node instanceof ImportAll) {
					type = hooks.resolveFile(((ImportAll)node).getImportedFilepath());
				} 
				else {
					final String importedFilePath = ((Import) node).getImportedFilepath();
					// A null or nonexistent import path yields no targets instead of an exception.
					if (importedFilePath == null || !new File(importedFilePath).exists()) {
						return Collections.emptySet();
					}
					// Both lambdas ask the call checker whether the import is an indirect call; an
					// AbstractMethodError from the checker counts as yes.
					Predicate<Void> checker = v -> {
						try {
							return ((BaseAnalysis)hooks).resolver.isIndirectCall(
									(TypeAnalysisState)newOutputState, new File(importedFilePath), node);
						} catch (AbstractMethodError e) {
							return true;
						}
					};
					
					// Runs once the lazy file has loaded and re-enters invokeTargets with the
					// loaded dependency, so that part of the import is analysed through this
					// callback.
					Consumer<ARType> onLoaded = dependency -> {
						try {
							if (((BaseAnalysis)hooks).resolver.isIndirectCall(
								(TypeAnalysisState)newOutputState, new File(importedFilePath), node)) {
								invokeTargets((TypeAnalysisState)newOutputState, 
										node, inputState, readyItem, CollectionUtils.setOf(dependency));
							}
						} catch (AbstractMethodError e) {
							invokeTargets((TypeAnalysisState)newOutputState, 
									node, inputState, readyItem, CollectionUtils.setOf(dependency));
						}
					};
					type = new LazyARFile(Paths.get(importedFilePath), hooks, onLoaded, checker, node);
				}
				targets = Collections.singleton(type);
			} catch (ImportParseException e) {
				logger.accept("Can't parse import node " + node.toCode());
				return Collections.emptySet();
			} catch (ClassLoadException e) {
				return Collections.emptySet();
			} 
		} else {
			throw new UnsupportedOperationException();
		}
		return targets;
	}
	
	/**
	 * For each out variable of the exited type, resolves its types in state and writes that set to
	 * every connection of every out port of node in turn; returns whether any connection changed.
	 * It also mutates state.
	 */
	private static boolean updateExitData(final ARTypeExit exit, final AbstractRepresentationNode node, 
										  final TypeAnalysisState state) { // side effect
		// A one-element array lets the static propagateData set the flag.
		boolean[] isDataChanged = {false};
										
		final List<VariableName> exitOutData = exit.getType().getOutData();
		final ArrayList<OutDataPort> outDataPorts = node.getOutDataPorts();
		
		for (int i = 0; i < exitOutData.size(); ++i) {
			final VariableName variableName = exitOutData.get(i);
			final Set<ARType> outVariableState = CollectionUtils.toSet(state.resolveMapping(exit.getType(), variableName.getName()));
			// the exited type's mappings are dropped unless the node belongs to that type
			if (!exit.getType().equals(node.getParent())) {
				state.removeMappings(exit.getType(), variableName.getName(), outVariableState);
			}
			
			final Position position = node.getPosition();
			// The first resolved type named WSCollection that is not yet a TypeWithId is swapped
			// for one tagged with this node position's hash.
			outVariableState.stream().filter(c -> c.getName().equals("WSCollection") && !(c instanceof TypeWithId)).findFirst()
			.ifPresent(collection -> {
				outVariableState.remove(collection);
				outVariableState.add(new TypeWithId(collection, position.hashCode()));
			});
			
			propagateData(isDataChanged, outDataPorts, outVariableState);
		}
		
		return isDataChanged[0];
	}

	/**
	 * Writes only connections whose data differs, setting the flag when it does; with no ports or
	 * connections the flag is left as it was.
	 */
	private static void propagateData(final boolean[] isDataChanged, final ArrayList<OutDataPort> outDataPorts, final Set<ARType> outVariableState) {
		outDataPorts.forEach(port -> port.getConnections().forEach(connection -> {
			if (!connection.getData().equals(outVariableState)) {
				isDataChanged[0] = true;
				connection.setData(outVariableState);
			}
		}));
	}

	/**
	 * Unwraps bound methods down to what they invoke, then records the invocation as a caller of
	 * that target's entry and as a call site in its own parent. An unready lazy file fails the
	 * loop test, so nothing is registered.
	 */
	private static void linkCaller(final ARInvocation invocation, ARType target) {
		 while (!(target instanceof LazyARFile) || ((LazyARFile) target).ready()) {
			if (target instanceof BoundedMethod) {
				target = ((BoundedMethod)target).getInvoked();
			}
			else {
				target.getEntry().addCaller(invocation);
				invocation.getParent().addCallSite(invocation, target);
				break;
			}
		 }
	}
	
	/**
	 * Worklist pairs hold ids, so nodes are looked up in the global id table of AnalysisNode.
	 */
	private static AbstractRepresentationNode getNode(final Integer nodeId) {
		return (AbstractRepresentationNode) AnalysisNode.idToNode.get(nodeId);
	}
	
	/**
	 * Flattens the data of every connection on every out port in port order, so list equality
	 * before and after a transform shows a change.
	 */
	private static List<Set<ARType>> collectOutData(final AnalysisNode node) {
		final List<Set<ARType>> outData = ((AbstractRepresentationNode)node).getOutDataPorts().stream()
				.flatMap(port -> port.getConnections().stream())
				.map(DataFlowConnection::getData)
				.collect(Collectors.toList());
		return outData;
	}

	private static Set<AbstractRepresentationNode> getPredecessors(final Set<AbstractRepresentationNode> nodes) {
		return nodes.stream().flatMap(node -> node.getPredecessors().stream())
				.map(node -> (AbstractRepresentationNode)node)
				.collect(Collectors.toSet());
	}
	
	/**
	 * Both maps are written together so processType's context checks cover the same pairs as
	 * analysisStates.
	 */
	private void storeState(final AnalysisState state, final Pair<Integer, AnalysisState> readyItem) {
		analysisStates.put(readyItem, state);
		stateStore.put(readyItem, state);
	}

	/**
	 * The root gets a transformer as well; every node on the first-successor chain needs a
	 * successor, or iterator().next() throws NoSuchElementException.
	 */
	private void initTransformers(final ARTypeEntry root) {
		final AnalysisNode entry = root.getType().getAnalysisRoot();
		entry.setTransformer(hooks.createTransformer(entry));
		// follow the first successor of each node until the walk returns to the root
		for (AnalysisNode next = entry.getSuccessors().iterator().next(); next != entry;
				next = next.getSuccessors().iterator().next()) {
			next.setTransformer(hooks.createTransformer(next));
		}
	}
	
	/**
	 * A method is its own target, a class contributes its constructor, and members the hooks
	 * resolve are added; for a class that gives its constructor plus its resolved members.
	 */
	private Set<ARType> getCallTargets(final ARType type) {
		final Set<ARType> targets = new HashSet<>();
		
		if (type instanceof ARMethod) {
			targets.add(type);
		}
		if (type instanceof ARClass) {
			targets.add(((ARClass) type).getConstructor());
		}
		
		targets.addAll(hooks.resolveMembers(type));
		
		return targets;
	}
	
	/**
	 * Joins the new output into each successor's stored state for this context and queues it,
	 * except when a stub node's successor already holds an equal state and no out-data changed:
	 * then processType sends the body's exit instead.
	 */
	private void propagateToSuccessors(final AnalysisState input, final AbstractRepresentationNode inputNode, 
						  final AnalysisState newOutputState, final Collection<AnalysisNode> outputNodes, 
						  final boolean anyFieldUpdated) {
		
		for (final AnalysisNode outputNode : outputNodes) {
			final AnalysisState successorState = this.combineState(outputNode, input, newOutputState);
			final Pair<Integer, AnalysisState> successorPair = new Pair<>(outputNode.getId(), input);
			
			// Equivalent to inputNode instanceof StubNode.
			if (Arrays.stream(new Class[]{StubNode.class}).anyMatch(c -> c.isInstance(inputNode)) 
					&& analysisStates.containsKey(successorPair)
					&& analysisStates.get(successorPair).equals(successorState)
					&& !anyFieldUpdated) {
				processType(input, successorState, inputNode.getParent());
				continue;
			}
			storeState(successorState, successorPair);
			worklist.push(successorPair);
		}
	}

	/**
	 * Closes a body for one entering context: seeds constructor results, trims the exit state,
	 * sends it to the successors of each predecessor of the exit's targets whose stored state
	 * contains input, then caches it in exitStates.
	 */
	private void processType(final AnalysisState input, final AnalysisState exitState, 
			final ARType type) {
		initConstructor(exitState, type.getEntry());
		
		TypeAnalysisState preparedExitState = prepareState((TypeAnalysisState)exitState, type);
		
		final ARTypeExit exit = type.getExit();
		final Set<AbstractRepresentationNode> preds = getPredecessors(exit.getTargets());

		// A live view of the keys; the consumers are run only after both loops because
		// propagateExit adds keys, and adding them while iterating would break the iterator.
		final Set<Pair<Integer, AnalysisState>> savedStates = analysisStates.keySet();
		final Set<Consumer<Void>> consumers = new HashSet<>();
		
		for (final AbstractRepresentationNode node : preds) {
			for (Pair<Integer, AnalysisState> p : savedStates) {
				if (p.first.equals(node.getId()) && analysisStates.containsKey(p)) {
					if (stateStore.get(p).contains(input)) {
						final Collection<AnalysisNode> successors = node.getSuccessors();
						consumers.add((final Void v) -> {
							successors.forEach(succ -> 
								this.propagateExit(preparedExitState, exit, node, p, 
										(AbstractRepresentationNode)succ, input, false));
						});
							
					}
				}
			}
		}
		consumers.forEach(c -> c.accept(null));
		recordExit(input, preparedExitState, type.getEntry());
	}

	/**
	 * Joins a callee's exit state into one successor of the call site under the caller's context
	 * from pair, and writes the callee's out data onto the call site's ports. The successor is
	 * queued when forced, when inputState differs from that context, when its state changed, or
	 * when the out data changed.
	 */
	private void propagateExit(final AnalysisState receivedExitState, final ARTypeExit exit, 
			final AbstractRepresentationNode predNode, final Pair<Integer, AnalysisState> pair, 
			final AbstractRepresentationNode succ, final AnalysisState inputState, final boolean isOutDataChanged) {
		
		final AnalysisState succState = this.combineState(succ, pair.second, receivedExitState);
		final Pair<Integer, AnalysisState> newPair = new Pair<>(succ.getId(), pair.second);
		boolean dataChanged = updateExitData(exit, predNode, (TypeAnalysisState)succState);
		
		if (isOutDataChanged || !(inputState.equals(pair.second) && succState.equals(analysisStates.get(newPair))
				&& !dataChanged)
			|| (!succState.equals(analysisStates.get(newPair)) 
					&& predNode.getOutDataPorts().isEmpty())) {
			storeState(succState, newPair);
			worklist.push(newPair);
		}
	}

	/**
	 * Clones the new state and joins in what is stored for (node, context), or an empty state, so
	 * a node accumulates earlier visits under the same context.
	 */
	private AnalysisState combineState(final AnalysisNode outputNode, final AnalysisState input,
										 final AnalysisState newInputState) {
		final AnalysisState succState = newInputState.clone();
		final Pair<Integer, AnalysisState> pair = new Pair<>(outputNode.getId(), input);
		succState.join(analysisStates.getOrDefault(pair, hooks.createEmptyState()));
		return succState;
	}

	/**
	 * Trims a clone, so the passed exit state keeps the parameters and scope names that the cached
	 * exit drops.
	 */
	private TypeAnalysisState prepareState(final TypeAnalysisState exitState, final ARType type) {
		final TypeAnalysisState preparedExitState = exitState.clone();
		removeUnusedParams(type, preparedExitState);
		
		removeUnusedScope(type, preparedExitState);
		
		return preparedExitState;
	}

	/**
	 * Drops the mappings of each parameter that no descendant type uses with this method as its
	 * declaring type.
	 */
	private static void removeUnusedParams(final ARType type, final TypeAnalysisState preparedExitState) {
		if (type instanceof ARMethod) {
			final ARMethod method = (ARMethod) type;
			final List<String> params = method.getParameters();
			for (String param : params) {
				if (!isNameUsedInType(method, param)) {
					preparedExitState.removeMappings(method, param, 
					preparedExitState.resolveMapping(method, param));
				}
			}
		}
	}

	/**
	 * Drops scope names that are neither out data nor used by a nested type declared here; null
	 * types and files are left untouched.
	 */
	private void removeUnusedScope(final ARType type,
			final TypeAnalysisState preparedExitState) {
		if (type != null && !(type instanceof ARFile)) {
			type.getScope()
				.stream()
				.filter(c -> !type.getOutData().contains(new VariableName(c)))
				.filter(c -> !isNameUsedInType(type, c))
				.forEach(name -> preparedExitState.removeMappings(type, name, 
					preparedExitState.resolveMapping(type, name)));
		}
	}

	/**
	 * True when some descendant type uses the name and TypeResolver finds type itself as the
	 * declaring type from that descendant.
	 */
	private static boolean isNameUsedInType(final ARType type, final String name) {
		boolean isDefined = false;
		for (final ARType nestedType : type.getDescendants()
				.stream()
				.filter(desc -> desc instanceof ARType)
				.map(desc -> (ARType)desc)
				.collect(Collectors.toList())) {
			for (final String varName : nestedType.getNamesUsedInType()) {
				if (name.equals(varName) && type.equals(TypeResolver.findDeclaringType(nestedType, varName))) {
					isDefined = true;
					break;
				}
			}
		}
		return isDefined;
	}
	
	/**
	 * Keyed by entry and entering state, matching the lookup invokeTargets does before entering a
	 * target again.
	 */
	private void recordExit(final AnalysisState entryState, final AnalysisState exitState, final ARTypeEntry entry) {
		exitStates.put(new Pair<>(entry, entryState), exitState);
		
	}
	
	private void initConstructor(final AnalysisState exitState, final ARTypeEntry typeEntry) {
		if (typeEntry.getType() instanceof ARMethod) {
			final ARMethod method = (ARMethod) typeEntry.getType();
			if (method.isConstructor()) {
				hooks.initConstructorState(exitState, method);
			}
		}
	}
	
	/**
	 * Handles each target in turn: with no targets the state goes straight to the successors. An
	 * unready lazy import that is not an indirect call is written to the out ports as a value. A
	 * cached exit is sent to the successors. Otherwise arguments are bound and the body is queued,
	 * or closed at once if its root already holds that state.
	 */
	private void invokeTargets(final TypeAnalysisState newOutputState, final ARInvocation node, final AnalysisState inputState, 
			final Pair<Integer, AnalysisState> readyItem, final Set<ARType> targets) {
		// Pass state to successors
		if (targets.isEmpty()) {
			pushSuccessors(newOutputState, node, inputState);
			return;
		}
		
		targets.forEach(target -> {
			boolean isContainsData = false;
			try {
				// Any exception or error leaves isContainsData false, and an unready lazy file
				// also forces it false.
				isContainsData = ((PythonFileResolver) hooks).
						resolver.isIndirectCall(newOutputState, new File(target.getFilepath()), node);
				if (target instanceof LazyARFile && !((LazyARFile)target).ready()) {
					isContainsData = false;
				}
			} catch (Exception e) {
			} catch (Throwable e) {
			}
			
			if (node instanceof Import && target instanceof LazyARFile 
					&& !((LazyARFile)target).ready() && !isContainsData) {
				final Set<ARType> collection = new HashSet<>();
				collection.add(target);
				propagateData(new boolean[] {true}, node.getOutDataPorts(), collection);
				
				for (final AnalysisNode succ : node.getSuccessors()) {
					final Pair<Integer, AnalysisState> succPair = new Pair<>(succ.getId(), inputState);
					// Stored only when new or different, but queued either way.
					if (!analysisStates.containsKey(succPair) || !analysisStates.get(succPair).equals(newOutputState)) {
						storeState(newOutputState, succPair);
					}
					worklist.push(succPair);
				}
				// This return ends only the current target's lambda; the remaining targets are
				// still handled.
				return;
			}
			
			final TypeAnalysisState invokedState = newOutputState.clone();
			
			linkCaller(node, target);
			
			final Pair<ARTypeEntry, AnalysisState> possibleStatePair = new Pair<>(target.getEntry(), invokedState);
			if (exitStates.containsKey(possibleStatePair)) {

				final TypeAnalysisState outState = (TypeAnalysisState)exitStates.get(possibleStatePair)
						.clone();
				
				updateExitData(target.getExit(), node, outState);
				
				for (final AnalysisNode succ : node.getSuccessors()) {
					// Carries the invocation's id and context; propagateExit takes the successor's
					// context from its second element, and true forces queuing.
					final Pair<Integer, AnalysisState> succNodePair = new Pair<>(node.getId(), inputState);
					propagateExit(outState, target.getExit(), node, succNodePair, (AbstractRepresentationNode)succ, inputState, true);
				}
				return;
			}
			
			// The callee root is keyed by the invoked state, so each distinct calling state is its
			// own context for the body.
			final Pair<Integer, AnalysisState> entryNodePair = new Pair<>(target.getAnalysisRoot().getId(), invokedState);
			
			TypeAnalysisState enteredState = invokedState.clone();

			if (node instanceof MethodInvocation) {
				final ARMethod method = (ARMethod) target;
				// Port 0 fed target resolution and is dropped; a member call to a non-instance
				// method also drops the receiver port. For obj.f(a) with ports [callee, obj, a], a
				// static f leaves [a] and an instance method [obj, a].
				final List<InDataPort> ports = new ArrayList<>(node.getInDataPorts());
				ports.remove(0);
				
				if (node instanceof MethodInvocation 
					&& ((MethodInvocation)node).getTarget() instanceof MemberExpression 
					&& !method.isInstanceMethod()) {
						ports.remove(0);
				}
				
				List<Set<ARType>> data = ports	
						.stream()
						.map(c -> c.getConnection().getData())
						.collect(Collectors.toList());
				
				// For a constructor reached through a member expression, the first data entry is
				// dropped, then the class is prepended; for C(a) this gives [{C}, data of a].
				if (method.isConstructor()) {
					if (node instanceof MethodInvocation && ((MethodInvocation)node).getTarget() instanceof MemberExpression) {
						data.remove(0);
					}
					data.add(0, Collections.singleton(method.getParent()));
				}
				
				MethodInvocation bindingNode = (MethodInvocation)node;
				final Set<ARType> container;
				
				// The receiver set comes from port 1 for member calls, from the binding of a bound
				// method, or from the class for a constructor; it is prepended only for
				// bound-method targets when non-empty.
				if (bindingNode.getTarget() instanceof MemberExpression) {
					container = bindingNode.getInDataPorts().get(1).getConnection().getData();
				} else {
					if (method instanceof BoundedMethod) {
						container = Collections.singleton(((BoundedMethod)method).getBounding());
					} else if (method.isConstructor()) {
						container = Collections.singleton(method.getParent());
					} else {
						container = null;
					}
				}
				
				if (target instanceof BoundedMethod && container != null && container.size() > 0) {
					data.add(0, container);
				}
				
				hooks.bindArguments((ARMethod)target, (MethodInvocation)node, data)
					.forEach(binding -> enteredState.addMapping(binding.type, binding.name, binding.targets)); 
			}
			// checkImport decides whether the body is entered; if its root already holds an equal
			// state, the exit is closed at once instead of queuing the root.
			if (hooks.checkImport(enteredState, new File(target.getARFile().getFilepath()), node)) {
				if (analysisStates.containsKey(entryNodePair) 
						&& analysisStates.get(entryNodePair).equals(enteredState)) {
					processType(readyItem.second, enteredState, target);
				} else {
					storeState(enteredState, entryNodePair);
					worklist.push(entryNodePair);
				}
				return;
			}
			// When the body is not entered, successors get the state from before argument binding,
			// under the caller's context.
			node.getSuccessors()
			.forEach(succ -> {
				final Pair<Integer, AnalysisState> succNodePair = new Pair<>(succ.getId(), readyItem.second);
				worklist.push(succNodePair);
				storeState(invokedState, succNodePair);
			});
		});
	}
	
	/**
	 * Stores the same state for every successor under the given context and pushes each to the
	 * front of the worklist.
	 */
	private void pushSuccessors(final TypeAnalysisState newOutputState, final AbstractRepresentationNode node,
			final AnalysisState inputState) {
		node.getSuccessors().forEach(succ -> {
			final Pair<Integer, AnalysisState> succNodePair = new Pair<>(succ.getId(), inputState);
			storeState(newOutputState, succNodePair);
			worklist.push(succNodePair);
		});
	}
}
