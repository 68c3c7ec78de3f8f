// Stand-in for the maker's agent API dispatch classes, which cannot be had here.
package org.lorlerix.agent.api.dispatch;

import java.util.LinkedHashMap;
import java.util.Map;

/** The answer to an inventory update: project name to project id, in request order. */
public class UpdateInventoryResult {

  private final Map<String, String> projectNamesToIds = new LinkedHashMap<>();

  public Map<String, String> getProjectNamesToIds() {
    return projectNamesToIds;
  }
}
