package unnamed;

/**
 * The error codes of the analysis, each with its message template.
 */
public enum ErrorCode {
  EUA110("Cannot build an AST or call graph, or read a package identifier %s"),
  EUA115("No call graph for a library, empty result recorded %s"),
  EUA120("Call-graph builder error %s"),
  EUA147("Entry classes could not be loaded %s"),
  EUA240("Analysis of a vulnerable element failed, library marked FAILURE %s"),
  EUA250("Project or package has no main file %s");

  private final String template;

  ErrorCode(String template) {
    this.template = template;
  }

  /** The message with its parameter. */
  public String format(String parameter) {
    // A null parameter becomes "", and trim drops the space left before it: EUA120 gives
    // "Call-graph builder error".
    return String.format(template, parameter == null ? "" : parameter).trim();
  }
}
