// Stand-in for the maker's agent API dispatch classes, which cannot be had here.
package org.lorlerix.agent.api.dispatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.lorlerix.agent.api.model.AgentProjectInfo;

/** The self-contained update request that offline mode writes to a file instead of sending it. */
public class UpdateInventoryRequest implements Serializable {

  private final String apiKey;
  private final String orgToken;
  private final String agentVersion;
  private final Collection<AgentProjectInfo> projects;
  private final String product;
  private final String productVersion;

  public UpdateInventoryRequest(String apiKey, String orgToken, String agentVersion,
      Collection<AgentProjectInfo> projects, String product, String productVersion) {
    this.apiKey = apiKey;
    this.orgToken = orgToken;
    this.agentVersion = agentVersion;
    this.projects = new ArrayList<>(projects);
    this.product = product;
    this.productVersion = productVersion;
  }
}
