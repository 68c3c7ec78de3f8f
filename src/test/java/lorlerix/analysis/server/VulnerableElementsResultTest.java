/*
 * Tests how the vulnerability answer, keyed by library SHA-1, is turned into per-library analysis
 * elements over a dependency tree. One test builds the answer in memory and checks the mapping
 * rules; the other reads it from a JSON data file and checks that the written dump can serve as
 * the data file of a second run with the same outcome.
 */
package lorlerix.analysis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.agent.client.LorlerixService;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/** How the service answer becomes the analysis input. */
class VulnerableElementsResultTest {

  /**
   * Artifact ids are derived from the SHA-1 so assertions can tell which library an entry belongs
   * to.
   */
  private static DependencyInfo dep(String sha1) {
    DependencyInfo d = new DependencyInfo();
    d.setArtifactId("lib-" + sha1);
    d.setSha1(sha1);
    return d;
  }

  @Test
  void oneEntryPerVulnerabilityWhileItsElementsGrowAndTransitiveLibrariesCount() {
    // p is the direct dependency and c its child, so c is only reachable transitively.
    DependencyInfo parent = dep("p");
    parent.getChildren().add(dep("c"));
    VulnerabilityInfo bare = new VulnerabilityInfo();
    bare.setName("CVE-1");
    bare.setElements(List.of("c.A.f", "c.A.g", "c.B.h"));
    VulnerabilityInfo lined = new VulnerabilityInfo();
    lined.setName("CVE-2");
    lined.setVulnerableEntities(List.of(new VulnerableEntity("p.P.x", 4, 8), new VulnerableEntity("p.P.y", 9, 2)));
    CheckVulnerabilitiesResult answer = new CheckVulnerabilitiesResult();
    answer.getSha1ToVulnerabilitiesMap().put("c", List.of(bare));
    answer.getSha1ToVulnerabilitiesMap().put("p", List.of(lined));
    // This SHA-1 matches no library in the tree.
    answer.getSha1ToVulnerabilitiesMap().put("unknown", List.of(bare));

    AnalysisVulnerabilityElements result = FSAgentServer.getResult(List.of(parent), answer, new Utils());

    // Two entries: c and p are kept, the unknown SHA-1 is dropped, and c counts although it is
    // only a child of p.
    assertEquals(2, result.getSha1ToElements().size());
    Collection<AnalysisLibVulnerableElement> child = result.getSha1ToElements().get("c");
    // One vulnerability gives one entry holding all three of its elements.
    assertEquals(1, child.size());
    AnalysisLibVulnerableElement entry = child.iterator().next();
    assertEquals("lib-c", entry.getArtifactId());
    // Plain element names carry no line range, shown as -1 for both start and end.
    assertEquals(List.of(new VulnerableElement(-1, -1, "c.A.f"), new VulnerableElement(-1, -1, "c.A.g"),
        new VulnerableElement(-1, -1, "c.B.h")), new ArrayList<>(entry.getElements()));
    // an entity whose lines end before they start keeps its element with unknown lines
    assertEquals(List.of(new VulnerableElement(4, 8, "p.P.x"), new VulnerableElement(-1, -1, "p.P.y")),
        new ArrayList<>(result.getSha1ToElements().get("p").iterator().next().getElements()));
  }

  @Test
  void dumpOfTheAnswerServesAsVulnerabilityData(@TempDir Path dir) throws Exception {
    Path data = dir.resolve("data.json");
    // CVE-7 gives both a plain element and a located entity for the child library c.
    Files.writeString(data, "{\"sha1ToVulnerabilitiesMap\": {\"c\": [{\"name\": \"CVE-7\", \"elements\": [\"c.A.f\"],"
        + " \"vulnerableEntities\": [{\"element\": \"c.A.g\", \"startLine\": 5, \"endLine\": 6}]}]}}");
    DependencyInfo parent = dep("p");
    parent.getChildren().add(dep("c"));
    FSAgentServer server = new FSAgentServer(new AgentProjectInfo(), new LorlerixService(data.toString()), "key");
    server.setDumpFileName(dir.resolve("dump.json").toString());

    // Sending to a file-backed service also writes the dump file set just before.
    AnalysisVulnerabilityElements first = server.send(List.of(parent), true);
    // The second server reads the dump as its data file.
    AnalysisVulnerabilityElements again = new FSAgentServer(new AgentProjectInfo(),
        new LorlerixService(dir.resolve("dump.json").toString()), "key").send(List.of(parent), true);

    // Only the located entity with its 5-6 range appears; the plain element c.A.f is not in the
    // list.
    assertEquals("[c.A.g [5-6]]", first.getSha1ToElements().get("c").iterator().next().getElements().toString());
    // Identical JSON of both results shows the dump holds everything the mapping needs.
    assertEquals(new Gson().toJson(first), new Gson().toJson(again));
  }
}
