package unnamed;

/**
 * An AR file could not be produced or loaded.
 */
public class ClassLoadException extends Exception {

  public ClassLoadException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying error as cause.
   */
  public ClassLoadException(String message, Throwable cause) {
    super(message, cause);
  }
}
