package unnamed;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;

/** Holds the analysed app directory and names modules relative to a directory. */
public final class AppDirectoryHolder {

  /** The directory of the app under analysis. */
  public static File directory;

  private AppDirectoryHolder() {
  }

  /**
   * The module of the file, named from its path relative to {@code cwd} as call-graph node names
   * and the analyzer's keys are.
   *
   * @throws MalformedURLException when the file does not lie under {@code cwd}
   */
  public static ResolvedModule createResolvedModule(File cwd, File file) throws MalformedURLException {
    URI uri = file.getAbsoluteFile().toURI().normalize();
    // relativize returns the file URI unchanged, and so absolute, when cwd is not its prefix.
    URI relative = cwd.getAbsoluteFile().toURI().normalize().relativize(uri);
    if (relative.isAbsolute()) {
      throw new MalformedURLException(file + " is not under " + cwd);
    }
    return new ResolvedModule(file, moduleName(relative.getPath()), uri.toURL());
  }

  /** The {@code <module>} part of node names for a root-relative path. */
  public static String moduleName(String relativePath) {
    // After encoding, "/" becomes "_", and "@", "-" and "." each become "__". An encoded
    // "a/b-c.py" gives "a_b__c__py".
    return PathEncoder.encode(relativePath).replace("/", "_").replace("@", "__").replace("-", "__")
        .replace(".", "__");
  }
}
