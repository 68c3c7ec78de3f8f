package unnamed;

import java.io.File;
import java.util.function.Predicate;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Decides by file which callees the Python data-flow analysis follows: files on the rough path to a
 * vulnerability, and the vulnerable files themselves.
 */
public class InvocationFilter implements CallChecker {

  private final Predicate<File> leadsToVulnerability;
  private final Predicate<File> isVulnerableFile;

  /**
   * @param leadsToVulnerability true for a file on the rough path to a vulnerable file
   * @param isVulnerableFile true for a file holding a vulnerable element
   */
  public InvocationFilter(final Predicate<File> leadsToVulnerability, final Predicate<File> isVulnerableFile) {
    this.leadsToVulnerability = leadsToVulnerability;
    this.isVulnerableFile = isVulnerableFile;
  }

  /** A callee in a file that is vulnerable or leads to one is entered. */
  @Override
  public boolean isDirectCall(final TypeAnalysisState state, final File f, final ARInvocation val) {
    // A vulnerable file is entered even off the rough path. State and invocation are never
    // consulted.
    return leadsToVulnerability.test(f) || isVulnerableFile.test(f);
  }

  /** A file on the rough path is worth loading. */
  @Override
  public boolean isIndirectCall(final TypeAnalysisState state, final File f, final ARInvocation val) {
    // Files that are only vulnerable are not loaded this way; only rough-path files are.
    return leadsToVulnerability.test(f);
  }
}
