package unnamed;

/**
 * Builds the shared parser configuration of {@link JsAstParser} ahead of the first parse; creating
 * more than one changes nothing.
 */
public class ParserWarmup {

  /** Makes sure the parser configuration exists. */
  public ParserWarmup() {
    // Called only for its effect; the returned configuration is not kept.
    JsAstParser.environment();
  }
}
