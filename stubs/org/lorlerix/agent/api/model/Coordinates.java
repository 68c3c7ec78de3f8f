// Stand-in for the maker's agent API model, which cannot be had here.
package org.lorlerix.agent.api.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The coordinates of a project; the artifact id is the project name. */
@Getter
@AllArgsConstructor
public class Coordinates implements Serializable {

  private String groupId;
  private String artifactId;
  private String version;
}
