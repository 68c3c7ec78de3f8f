package unnamed;

import java.io.File;
import java.net.URL;

/** One JavaScript file prepared for the call graph, named by its path relative to the project. */
public final class ResolvedModule {

  private final File file;
  /**
   * The module's name in call-graph nodes, distinct from the file's own path.
   */
  private final String className;
  private final URL url;

  /**
   * Stores the three values as given, without checking any of them for null.
   */
  public ResolvedModule(File file, String className, URL url) {
    this.file = file;
    this.className = className;
    this.url = url;
  }

  /** The original file. */
  public File getFile() {
    return file;
  }

  /** The module's name in call-graph nodes, e.g. {@code node_modules_a_index}. */
  public String getClassName() {
    return className;
  }

  /** The original file's URL. */
  public URL getUrl() {
    return url;
  }
}
