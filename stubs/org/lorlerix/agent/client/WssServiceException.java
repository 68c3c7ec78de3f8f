// Stand-in for the maker's service client, which cannot be had here.
package org.lorlerix.agent.client;

/** A failure reported by the service or the client. */
public class WssServiceException extends Exception {

  public WssServiceException(String message) {
    super(message);
  }

  public WssServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
