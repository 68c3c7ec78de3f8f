// Stand-in for the maker's agent API model, which cannot be had here.
package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

/** One project sent to the service: its coordinates, dependency tree and setup status. */
@Getter
@Setter
public class AgentProjectInfo implements Serializable {

  private Coordinates coordinates;
  private Collection<DependencyInfo> dependencies = new ArrayList<>();
  private ProjectSetupStatus projectSetupStatus;
}
