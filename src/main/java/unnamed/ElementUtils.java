package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.ipa.cha.IClassHierarchy;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/** The scope files and statuses of one Java analysis, and the marking of entry classes. */
public final class ElementUtils {

  public final String scopeFilePath;
  public final String outputDir;
  public final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> analysisResults;

  public ElementUtils(String scopeFilePath, String scopeFileAllPath, String outputDir,
      Map<String, Map<String, VulnerabilityAnalysisResult.Status>> analysisResults) {
    this.scopeFilePath = scopeFilePath;
    this.outputDir = outputDir;
    this.analysisResults = analysisResults;
  }

  /**
   * Marks the entry classes that the hierarchy resolves under the application loader (all earlier
   * marks are dropped), and gives NO_ELEMENTS_IN_DATABASE to each vulnerability none of whose
   * elements' classes the hierarchy resolves.
   */
  public static void markReachable(ClassHierarchyView hierarchy,
      AnalysisVulnerabilityElements elements,
      Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statuses,
      Collection<String> entryClasses) {
    // Marks are cleared first, so classes marked for an earlier hierarchy do not stay marked.
    LoadedClass.clearMarks();
    IClassHierarchy cha = hierarchy.unwrap();
    for (String entryClass : entryClasses) {
      IClass type = lookup(cha, entryClass);
      // Only classes of the application loader are marked; unresolved entries and library classes
      // are skipped.
      if (type != null && DotExporter.isApplication(type)) {
        LoadedClass.mark(type);
      }
    }
    for (Collection<AnalysisLibVulnerableElement> els : elements.getSha1ToElements().values()) {
      for (AnalysisLibVulnerableElement el : els) {
        // A vulnerability keeps its status when any element's class resolves; an element with no
        // class (null) counts as unresolved.
        if (el.getElements().stream().map(ve -> classOf(ve.getElement()))
            .noneMatch(c -> c != null && lookup(cha, c) != null)) {
          // This replaces any status this vulnerability already had for the same sha1.
          statuses.computeIfAbsent(el.getSha1(), k -> new HashMap<>()).put(el.getVulnerability(),
              VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE);
        }
      }
    }
  }

  private static IClass lookup(IClassHierarchy cha, String className) {
    try {
      return cha.lookupClass(TypeRef.find(LoaderRef.PRIMARY, TypeNameParser.parse(className)));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** The class of a Java element {@code pkg.Class.method[(desc)]}, null without one. */
  static String classOf(String element) {
    int paren = element.indexOf('(');
    String name = paren < 0 ? element : element.substring(0, paren);
    // For example "p.C.m(I)V" gives "p.C"; "m" and ".m" give null, since a dot at index 0 is not
    // taken.
    return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : null;
  }

  /** Renames in place each element equal to a pair's first to the pair's second. */
  public static void attachEntryPaths(AnalysisLibVulnerableElement el,
      Set<Pair<String, String>> paths) {
    for (VulnerableElement ve : el.getElements()) {
      for (Pair<String, String> path : paths) {
        if (ve.getElement().equals(path.first)) {
          ve.setElement(path.second);
          // Only the first pair found with a matching first applies, so the result depends on the
          // set's iteration order.
          break;
        }
      }
    }
  }
}
