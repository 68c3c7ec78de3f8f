package unnamed;

import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

/**
 * Runs the analysis on the entries of a set of {@link ARType}s.
 *
 * <p>See {@link #analyzeEntries(Set)}!
 *
 */
public final class ImportAnalyzer {

    private AnalysisEngine analyzer = new DataFlowAnalyzer();
    private final AnalysisHooks resolver;

    public ImportAnalyzer(
            String importsJsonPath,
            CallChecker callChecker,
            Consumer<String> log,
            FileLoader fileLoader) {
        this.analyzer = new DataFlowAnalyzer(log);
        this.resolver = new PythonFileResolver(importsJsonPath, callChecker, fileLoader);
    }

    /**
     * Analyzes the entries of the given types, if the first of them has an entry.
     */
    public final void analyzeEntries(Set<ARType> files) {
        // Only the first type is checked for an entry; an empty or null set does nothing.
        if (files == null || files.isEmpty() || files.iterator().next().getEntry() == null) {
            return;
        }

        // Entries are gathered into a set, so duplicates collapse.
        Set<AbstractRepresentationNode> entries = files.stream()
                .map(ARType::getEntry)
                .collect(Collectors.toSet());

        analyzer.analyze(entries, resolver);
    }

}
