// Stand-in for the maker's agent API dispatch classes, which cannot be had here.
package org.lorlerix.agent.api.dispatch;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.VulnerabilityInfo;

/** The vulnerability answer keyed by library sha1; its JSON form is the local data file. */
public class CheckVulnerabilitiesResult implements Serializable {

  private Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap = new HashMap<>();

  /** The live map, never null. */
  public Map<String, Collection<VulnerabilityInfo>> getSha1ToVulnerabilitiesMap() {
    if (sha1ToVulnerabilitiesMap == null) {
      sha1ToVulnerabilitiesMap = new HashMap<>();
    }
    return sha1ToVulnerabilitiesMap;
  }

  public void setSha1ToVulnerabilitiesMap(Map<String, Collection<VulnerabilityInfo>> map) {
    this.sha1ToVulnerabilitiesMap = map;
  }

  @Override
  public String toString() {
    return "CheckVulnerabilitiesResult{libraries=" + getSha1ToVulnerabilitiesMap().size()
        + ", sha1s=" + getSha1ToVulnerabilitiesMap().keySet() + "}";
  }
}
