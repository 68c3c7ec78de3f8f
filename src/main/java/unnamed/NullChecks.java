/*
 * Static tests for null values and for null or empty strings; no instances exist.
 */
package unnamed;

/**
 * Null tests.
 */
public final class NullChecks {

  private NullChecks() {
  }

  /**
   * A string of only spaces is not empty here, so this returns false for it.
   */
  public static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  public static boolean isNull(Object value) {
    return value == null;
  }
}
