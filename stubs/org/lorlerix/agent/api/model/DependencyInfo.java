// Stand-in for the maker's agent API model, which cannot be had here.
package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One node of the resolved dependency tree: sha1 is its identity, systemPath its file or folder on
 * disk, children its transitive dependencies.
 */
@Getter
@Setter
public class DependencyInfo implements Serializable {

  private String groupId;
  private String artifactId;
  private String version;
  private String sha1;
  private String systemPath;
  private List<DependencyInfo> children = new ArrayList<>();

  /** Never null, also when read from JSON without children. */
  public Collection<DependencyInfo> getChildren() {
    if (children == null) {
      children = new ArrayList<>();
    }
    return children;
  }

  public void setChildren(Collection<DependencyInfo> children) {
    this.children = new ArrayList<>(children);
  }

  /** The sha1 when it is set, else the coordinates; never the path or the children. */
  private Object key() {
    return sha1 != null && !sha1.isEmpty() ? sha1 : Arrays.asList(groupId, artifactId, version);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DependencyInfo && key().equals(((DependencyInfo) o).key());
  }

  @Override
  public int hashCode() {
    return key().hashCode();
  }

  @Override
  public String toString() {
    return groupId + ":" + artifactId + ":" + version + " (" + sha1 + ")";
  }
}
