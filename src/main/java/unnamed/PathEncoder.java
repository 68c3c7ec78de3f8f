package unnamed;

/** Encodes a root-relative file path into the form used in JavaScript call-graph node names. */
public final class PathEncoder {

  private PathEncoder() {
  }

  /**
   * Drops the extension of the last segment and escapes every character outside
   * {@code [A-Za-z0-9_$/@.-]} as {@code _xHH}; a leading digit gets a {@code _} prefix.
   */
  public static String encode(String relativePath) {
    String path = relativePath.replace('\\', '/');
    int dot = path.lastIndexOf('.');
    // The extension is dropped only when the dot follows the first character of the last segment.
    // a/b.js gives a/b, while .eslintrc stays as it is.
    if (dot > path.lastIndexOf('/') + 1) {
      path = path.substring(0, dot);
    }
    StringBuilder b = new StringBuilder();
    for (char c : path.toCharArray()) {
      // Only ASCII letters and digits pass: é gives _xE9 and a space gives _x20.
      if (Character.isLetterOrDigit(c) && c < 128 || "_$/@.-".indexOf(c) >= 0) {
        b.append(c);
      } else {
        b.append(String.format("_x%02X", (int) c));
      }
    }
    // For example, 1a gives _1a.
    if (b.length() > 0 && Character.isDigit(b.charAt(0))) {
      b.insert(0, '_');
    }
    return b.toString();
  }
}
