package unnamed;

/**
 * Compares two code fragments regardless of layout: comments, whitespace, semicolons and trailing
 * commas do not count, string literals are kept as written. Printer output (Rhino, JDT) thus matches
 * the raw source it came from.
 */
public class SourceTextMatcher {

  /** True when both fragments are the same code apart from layout. */
  public boolean matchesSourceText(String code1, String code2) {
    return normalize(code1).equals(normalize(code2));
  }

  private static String normalize(String code) {
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < code.length()) {
      char c = code.charAt(i);
      // Quoted text is copied verbatim, so whitespace and comment markers inside strings still
      // count.
      if (c == '"' || c == '\'' || c == '`') {
        int end = i + 1;
        // Single and double quotes also end at a newline; template literals end only at a
        // backtick.
        while (end < code.length() && code.charAt(end) != c && (c == '`' || code.charAt(end) != '\n')) {
          // Skips the character after a backslash so that an escaped quote does not close the
          // literal.
          end += code.charAt(end) == '\\' ? 2 : 1;
        }
        end = Math.min(end + 1, code.length());
        out.append(code, i, end);
        i = end;
      } else if (code.startsWith("//", i)) {
        int end = code.indexOf('\n', i);
        i = end < 0 ? code.length() : end;
      } else if (code.startsWith("/*", i)) {
        int end = code.indexOf("*/", i + 2);
        i = end < 0 ? code.length() : end + 2;
      } else {
        if (!Character.isWhitespace(c) && c != ';') {
          out.append(c);
        }
        i++;
      }
    }
    // Drops a comma right before a closing bracket: "f(a,)" equals "f(a)".
    return out.toString().replaceAll(",(?=[}\\])])", "");
  }
}
