package unnamed;

import java.net.URL;

/** The position of a function in a source file: the file's URL and the first and last line. */
public final class ModuleSource implements CgNodeValue {

  private final URL url;
  /**
   * Both lines are inclusive; PathFinder compares them as closed ranges.
   */
  private final int firstLine;
  private final int lastLine;

  public ModuleSource(URL url, int firstLine, int lastLine) {
    this.url = url;
    this.firstLine = firstLine;
    this.lastLine = lastLine;
  }

  public URL getUrl() {
    return url;
  }

  public int getFirstLine() {
    return firstLine;
  }

  public int getLastLine() {
    return lastLine;
  }
}
