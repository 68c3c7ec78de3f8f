// Stand-in for the maker's analysis API, which cannot be had here.
package org.lorlerix.agent.via.api;

/** Whether a trace step is the application's own code or third-party code. */
public enum InvocationType {
  APPLICATION, EXTENSION
}
