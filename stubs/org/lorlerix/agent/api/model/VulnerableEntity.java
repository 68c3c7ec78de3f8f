// Stand-in for the maker's agent API model, which cannot be had here.
package org.lorlerix.agent.api.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** A vulnerable code element with its line range in the library's source. */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class VulnerableEntity implements Serializable {

  private String element;
  private int startLine;
  private int endLine;
}
