package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARTypeEntry;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

/**
 * Runs an analysis from the given type entries to its fixpoint.
 */
public interface AnalysisEngine {

  void analyze(Set<ARTypeEntry> entries, AnalysisHooks hooks);

  /** Takes entries typed as plain nodes; each must be an {@link ARTypeEntry}. */
  default void analyze(Collection<? extends AbstractRepresentationNode> entries, AnalysisHooks hooks) {
    Set<ARTypeEntry> typed = new LinkedHashSet<>();
    // A node that is not an ARTypeEntry throws ClassCastException before analysis starts. The
    // LinkedHashSet keeps order and drops duplicates.
    entries.forEach(e -> typed.add((ARTypeEntry) e));
    analyze(typed, hooks);
  }
}
