// Stand-in for the maker's service client, which cannot be had here: the service cannot be
// reached, so this client answers from a local vulnerability data file.
package org.lorlerix.agent.client;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.apache.commons.lang.SerializationUtils;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;

/**
 * The service client. Its address is the path of a vulnerability data file: the JSON form of
 * {@link CheckVulnerabilitiesResult}, as a dump written by the analysis.
 */
public class LorlerixService {

  private final String serviceAddress;
  private CheckVulnerabilitiesResult data;

  public LorlerixService(String serviceAddress) {
    this.serviceAddress = serviceAddress;
  }

  /** Answers project name to a stable id for each project of the request that has coordinates. */
  public UpdateInventoryResult update(String apiKey, String orgToken, String agentVersion,
      Collection<AgentProjectInfo> projects) throws WssServiceException {
    UpdateInventoryResult result = new UpdateInventoryResult();
    for (AgentProjectInfo project : projects) {
      if (project != null && project.getCoordinates() != null) {
        String name = project.getCoordinates().getArtifactId();
        result.getProjectNamesToIds().put(name, Integer.toString(String.valueOf(name).hashCode() & Integer.MAX_VALUE));
      }
    }
    return result;
  }

  /** Builds the request that would be sent; nothing is read or sent. */
  public UpdateInventoryRequest offlineUpdate(String apiKey, String orgToken, String agentVersion,
      Collection<AgentProjectInfo> projects, String product, String productVersion) {
    return new UpdateInventoryRequest(apiKey, orgToken, agentVersion, projects, product, productVersion);
  }

  /**
   * Answers the vulnerabilities that the data file lists for the requested dependencies, matched by
   * sha1.
   */
  public CheckVulnerabilitiesResult checkVulnerabilities(String apiKey, String userKey,
      Collection<AgentProjectInfo> projects) throws WssServiceException {
    Map<String, Collection<VulnerabilityInfo>> known = load().getSha1ToVulnerabilitiesMap();
    CheckVulnerabilitiesResult result = new CheckVulnerabilitiesResult();
    for (AgentProjectInfo project : projects) {
      for (DependencyInfo dependency : project.getDependencies()) {
        Collection<VulnerabilityInfo> vulnerabilities = known.get(dependency.getSha1());
        if (vulnerabilities != null) {
          result.getSha1ToVulnerabilitiesMap().put(dependency.getSha1(),
              (ArrayList<VulnerabilityInfo>) SerializationUtils.clone(new ArrayList<>(vulnerabilities)));
        }
      }
    }
    return result;
  }

  private synchronized CheckVulnerabilitiesResult load() throws WssServiceException {
    if (data == null) {
      if (serviceAddress == null) {
        throw new WssServiceException("No vulnerability data file given");
      }
      try (Reader reader = Files.newBufferedReader(Paths.get(serviceAddress), StandardCharsets.UTF_8)) {
        CheckVulnerabilitiesResult read = new Gson().fromJson(reader, CheckVulnerabilitiesResult.class);
        if (read == null) {
          throw new WssServiceException("Empty vulnerability data file " + serviceAddress);
        }
        read.getSha1ToVulnerabilitiesMap().values().removeIf(v -> v == null);
        data = read;
      } catch (IOException | JsonParseException e) {
        throw new WssServiceException("Cannot read vulnerability data file " + serviceAddress, e);
      }
    }
    return data;
  }
}
