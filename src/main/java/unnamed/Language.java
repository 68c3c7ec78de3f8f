package unnamed;

/**
 * Languages with an AR loader.
 */
public enum Language {
  /**
   * The only constant, and the only one forLanguage accepts.
   */
  Python
}
