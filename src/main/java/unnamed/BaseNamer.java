package unnamed;

/**
 * Base of name formatters; remembers the last name given.
 */
public abstract class BaseNamer {
  /**
   * Left for subclasses to set; this class never writes it.
   */
  protected String lastName;

  /** Formats a name; the text is returned as it is. */
  protected String format(String text) {
    // By default returns the text unchanged; subclasses may override this.
    return text;
  }
}
