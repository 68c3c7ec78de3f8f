package unnamed;

/**
 * Thrown when a vulnerable element cannot be located in the analyzed Python files.
 */
public class LookupException extends RuntimeException {

  /**
   * @param message what was looked up and not found
   */
  public LookupException(final String message) {
    // Unchecked, so methods that throw it need not declare it.
    super(message);
  }
}
