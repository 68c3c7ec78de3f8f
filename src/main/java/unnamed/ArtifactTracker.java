package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Keeps the status map (sha1 to vulnerability to status) and the time budget of a library's
 * analysis, and narrows the vulnerable elements to the analysed code.
 */
public class ArtifactTracker {

  /** Logs and throws once more than {@code timeoutMillis} have passed since {@code startMillis}. */
  public void checkTimeout(Long startMillis, String[] message, int timeoutMillis) throws AnalysisException {
    // startMillis is unboxed here, so null throws NullPointerException.
    long elapsed = System.currentTimeMillis() - startMillis;
    // Strictly greater, so exactly timeoutMillis elapsed does not time out.
    if (elapsed > timeoutMillis) {
      String text = "Timeout after " + elapsed + " ms: " + String.join(System.lineSeparator(), message);
      LoggerQueueSingleton.getInstance().safeLogInfo(text, ArtifactTracker.class);
      throw new AnalysisException(text);
    }
  }

  /** Records FAILURE for the library's vulnerability. */
  public static void updateStatus(AnalysisLibVulnerableElement element, Map<String, Map<String, Status>> statuses) {
    setStatus(element.getSha1(), Status.FAILURE, element.getVulnerability(), statuses);
  }

  /** Records FAILURE for the library's vulnerability. */
  public static void markFailed(AnalysisLibVulnerableElement element, Map<String, Map<String, Status>> statuses) {
    updateStatus(element, statuses);
  }

  public static void setStatus(String sha1, Status status, String vulnerability,
      Map<String, Map<String, Status>> statuses) {
    // Creates the inner map on first use. A later call for the same pair overwrites the status.
    statuses.computeIfAbsent(sha1, k -> new HashMap<>()).put(vulnerability, status);
  }

  /** SUCCESS for every (sha1, vulnerability) of the input. */
  public static void initStatuses(AnalysisVulnerabilityElements elements, Map<String, Map<String, Status>> statuses) {
    elements.getSha1ToElements().forEach((sha1, libraries) -> libraries.forEach(
        library -> setStatus(sha1, Status.SUCCESS, library.getVulnerability(), statuses)));
  }

  /**
   * Gives the library a trace-less result element per vulnerable element, with the require-chain
   * traces the analyzer adds.
   */
  public static void addEmptyResult(GlobalVulnerabilityAnalysisResult result, AnalysisLibVulnerableElement library,
      String topPackage, AbstractJsAnalyzer analyzer) {
    Collection<AnalysisVulnerableElement> held =
        result.getVulnerableElements().computeIfAbsent(library.getSha1(), k -> new ArrayList<>());
    for (VulnerableElement element : library.getElements()) {
      held.add(new AnalysisVulnerableElement(element.getElement()));
      // addTraces receives the whole map and may add under other keys too.
      analyzer.addTraces(library, topPackage, result.getVulnerableElements(), library.getSha1(), element);
    }
  }

  /**
   * Keeps the libraries found among the dependencies and, within them, the elements whose class
   * (the part before {@code @}, or a method's class) is an entry class or lies under an entry
   * package; emptied libraries are dropped.
   */
  public static AnalysisVulnerabilityElements filterElements(AnalysisVulnerabilityElements elements,
      Collection<String> entryClasses, Collection<DependencyInfo> dependencies, Utils utils) {
    // Libraries whose sha1 is not among the dependencies are skipped entirely.
    Map<String, File> known = utils.mapBySha1(dependencies);
    Set<String> entries = new HashSet<>();
    // Entries are given with dots, so "a/b/C" becomes "a.b.C".
    entryClasses.forEach(entry -> entries.add(entry.replace('/', '.')));
    AnalysisVulnerabilityElements filtered = new AnalysisVulnerabilityElements();
    elements.getSha1ToElements().forEach((sha1, libraries) -> {
      for (AnalysisLibVulnerableElement library : libraries) {
        if (!known.containsKey(library.getSha1())) {
          continue;
        }
        // A new object keeps sha1, artifactId and vulnerability, so the input stays unchanged.
        AnalysisLibVulnerableElement kept = new AnalysisLibVulnerableElement(library.getSha1(), library.getArtifactId());
        kept.setVulnerability(library.getVulnerability());
        for (VulnerableElement element : library.getElements()) {
          if (matches(element.getElement(), entries)) {
            kept.addElement(element);
          }
        }
        if (!kept.getElements().isEmpty()) {
          // Stored under the map's key sha1, not the library's own sha1.
          filtered.getSha1ToElements().computeIfAbsent(sha1, k -> new HashSet<>()).add(kept);
        }
      }
    });
    return filtered;
  }

  private static boolean matches(String element, Set<String> entries) {
    // For "a/b/C.m@x", name is "a.b.C.m" and owner is "a.b.C". A name without a dot is its own
    // owner.
    String name = element.split("@")[0].replace('/', '.');
    String owner = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    if (entries.contains(name) || entries.contains(owner)) {
      return true;
    }
    // The entry "a.b" matches owner "a.b.C". The added "." keeps it from matching "a.bc.D".
    return entries.stream().anyMatch(root -> owner.startsWith(root + "."));
  }
}
