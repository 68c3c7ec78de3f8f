/*
 * Checks TypeAnalysisState, a map from an owner type and a name to a set of types. join adds the
 * other state's sets into this one without touching the other, clone gives an equal state with an
 * equal hash that then changes on its own, and the set getMapping returns can be changed without
 * reaching the state. Removing every type under a name leaves a state equal to a fresh empty one.
 */
package org.lorlerix.analysis.types.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/** The state rules the fixpoint rests on: join unites, clones and read sets are independent copies. */
class TypeAnalysisStateJoinTest {
  /**
   * One owner keys every mapping here; first and second are the two types the sets hold.
   */
  private final ARType owner = new ARFile();
  private final ARType first = new ARClass();
  private final ARType second = new ARClass();

  @Test
  void joinUnitesMappingsAndLeavesTheOtherStateAlone() {
    TypeAnalysisState state = TypeAnalysisState.empty();
    state.addMapping(owner, "x", Set.of(first));
    TypeAnalysisState other = TypeAnalysisState.empty();
    other.addMapping(owner, "x", Set.of(second));
    other.addMapping(owner, "y", Set.of(first));

    state.join(other);

    assertEquals(Set.of(first, second), state.getMapping(owner, "x"));
    assertEquals(Set.of(first), state.getMapping(owner, "y"));
    // other still holds only second for x, so join copied other's sets rather than sharing them.
    assertEquals(Set.of(second), other.getMapping(owner, "x"));
  }

  @Test
  void clonesAndReadSetsAreIndependentAndEmptiedNamesLeaveNoTrace() {
    TypeAnalysisState state = TypeAnalysisState.empty();
    state.addMapping(owner, "x", Set.of(first));
    TypeAnalysisState clone = state.clone();
    assertEquals(state, clone);
    assertEquals(state.hashCode(), clone.hashCode());

    clone.addMapping(owner, "x", Set.of(second));
    // Changing the set getMapping returned must not reach state, as the assert below still sees
    // only first.
    state.getMapping(owner, "x").add(second);

    assertEquals(Set.of(first), state.getMapping(owner, "x"));
    assertNotEquals(state, clone);

    // Removing both types empties x; equality with empty() shows the name itself is dropped, not
    // kept with an empty set.
    clone.removeMappings(owner, "x", Set.of(first, second));
    assertEquals(TypeAnalysisState.empty(), clone);
  }
}
