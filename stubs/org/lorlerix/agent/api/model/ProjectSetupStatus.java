// Stand-in for the maker's agent API model, which cannot be had here.
package org.lorlerix.agent.api.model;

/** Whether resolving the project succeeded. */
public enum ProjectSetupStatus {
  SUCCESS
}
