package unnamed;

/** A call graph could not be built. */
public class CallGraphException extends Exception {

  public CallGraphException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as cause, for example a class hierarchy failure.
   */
  public CallGraphException(String message, Throwable cause) {
    super(message, cause);
  }
}
