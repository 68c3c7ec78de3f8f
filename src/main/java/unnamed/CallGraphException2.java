package unnamed;

/** A call graph could not be built (class hierarchy or call-graph builder failure). */
public class CallGraphException2 extends Exception {

  public CallGraphException2(String message, Throwable cause) {
    super(message, cause);
  }
}
