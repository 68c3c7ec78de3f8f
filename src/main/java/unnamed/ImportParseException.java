package unnamed;

/**
 * An import node cannot be read.
 */
public class ImportParseException extends Exception {

  /**
   * Checked, so every caller must handle an unreadable import.
   */
  public ImportParseException(String message) {
    super(message);
  }
}
