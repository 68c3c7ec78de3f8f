package unnamed;

/** Log tag for failures to find a project's main file. */
public final class MainFileResolver {

  /**
   * No instances; the class only serves as a name in log entries.
   */
  private MainFileResolver() {
  }
}
