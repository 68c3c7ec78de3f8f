package org.lorlerix.analysis.types.analysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;

import unnamed.AliasResolver;
import unnamed.CollectionFactory;
import unnamed.CopyOnWriteKeySetMap;
import unnamed.FieldMapping;
import unnamed.KeySetMap;
import unnamed.TypeMappingKey;
import unnamed.SetUtils;

public class TypeAnalysisState extends AnalysisState {

	// maps an object's field to the set of types it may hold
	private KeySetMap<TypeMappingKey, ARType> mappings;

	/**
	 * Stored type sets are copied with SetUtils.copyOf, so callers never share a set with this
	 * state.
	 */
	TypeAnalysisState() {
		try {
			Map<TypeMappingKey, Set<ARType>> backingMap =
				new HashMap<>();
			CollectionFactory containerFactory = SetUtils::copyOf;
			this.mappings = new CopyOnWriteKeySetMap<>(backingMap, containerFactory);
		} catch (Throwable e) {
			// on failure the state is left without a mappings store
			this.mappings = null;
		}
	}

	/**
	 * Returns a new empty {@link TypeAnalysisState}.
	 * @return The new empty state.
	 */
	public static TypeAnalysisState empty() {
		return new TypeAnalysisState();
	}

	/**
	 * Returns the mapped types for the given object's field.
	 */
	public Set<ARType> getMapping(ARType object, String field) {
		return mappings.get(createKey(object, field));
	}

	/**
	 * Returns the field mappings of the supplied object.
	 */
	public Set<FieldMapping> getMappings(ARType object) {
		final Set<FieldMapping> objectMapping = new HashSet<>();
		for (Map.Entry<TypeMappingKey, Set<ARType>> fieldEntry : mappings.asMap().entrySet()) {
			// Linear scan over every key; cost grows with the total number of mapped fields, not
			// with this object's fields.
			if (fieldEntry.getKey().type.equals(object)) {
				objectMapping.add(new FieldMapping(fieldEntry.getKey().name, fieldEntry.getValue()));
			}
		}
		return objectMapping;
	}

	/**
	 * Resolves the given object's field to its aliased type and returns the mappings of that type.
	 * Returns an empty set if the alias can't be resolved.
	 */
	public Set<ARType> resolveMapping(ARType object, String field) {
		final ARType mappedType = AliasResolver.resolve(object, field);
		Set<ARType> resolvedMappedType = new HashSet<>();

		// When the alias cannot be resolved the result stays an empty, caller-owned set rather
		// than null.
		if (mappedType != null) {
			resolvedMappedType = mappings.get(createKey(mappedType, field));
		}

		return resolvedMappedType;
	}

	/**
	 * Stores the given types as mappings of the given {@code object}'s {@code field}.
	 */
	public void addMapping(ARType object, String field, Set<ARType> types) {
		final TypeMappingKey pair = createKey(object, field);

		mappings.put(pair, types);
	}

	private TypeMappingKey createKey(ARType object, String field) {
		// A BoundedMethod is keyed by its invoked target, so fields read or written through a
		// bound method share one entry with that target.
		if (object instanceof BoundedMethod) {
			object = ((BoundedMethod) object).getInvoked();
		}

		return new TypeMappingKey(object, field, (byte) 0);
	}

	@Override
	public void join(AnalysisState otherState) {
		final TypeAnalysisState o = (TypeAnalysisState) otherState;
		// Merges the other state's mappings into this one; the cast fails for any state that is
		// not a TypeAnalysisState.
		mappings.putAll(o.mappings);
	}

	@Override
	public TypeAnalysisState clone() {
		final TypeAnalysisState clone = TypeAnalysisState.empty();
		// Copying through a fresh empty state keeps later changes to the clone from reaching this
		// state's mappings store.
		clone.mappings.putAll(this.mappings);

		return clone;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TypeAnalysisState that = (TypeAnalysisState) o;
		return Objects.equals(mappings, that.mappings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mappings);
	}

	/**
	 * Removes the given types from the mappings of the supplied object's field.
	 */
	public void removeMappings(ARType arType, String fieldName, Set<ARType> nodes) {
		final TypeMappingKey pair = createKey(arType, fieldName);
		// Iterates over a copy of nodes, so removal stays correct even if nodes is the very set
		// stored under this key.
		for (ARType type : SetUtils.copyOf(nodes)) {
			mappings.remove(pair, type);
		}
	}

	@Override
	public String toString() {
		return "TypeAnalysisState{" +
				"mappings=" + mappings +
				'}';
	}
}
