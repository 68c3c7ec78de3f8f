package unnamed;

/**
 * The service says the analysis is not enabled for the organisation; the run must stop.
 */
public class ViaNotEnabledException extends Exception {

  /**
   * Checked, so every caller must handle or declare the stop.
   */
  public ViaNotEnabledException(String message) {
    super(message);
  }
}
