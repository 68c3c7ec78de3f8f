package unnamed;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;

/**
 * Tells whether the program runs from a jar, which jar, and where its Python scripts are extracted.
 */
public enum JarLocator {
  INSTANCE;

  /** The folder the Python scripts are extracted to (set by the Python analyzer). */
  public Path extractDir;

  /**
   * @return true when the classes are loaded from a jar file
   */
  public static boolean isPackagedAsJar() {
    final File location = getJarFile();
    // A class folder or an unknown location gives false.
    return location != null && location.isFile() && location.getName().endsWith(".jar");
  }

  /**
   * @return the jar (or class folder) the classes are loaded from, null when unknown
   */
  public static File getJarFile() {
    try {
      // Any failure, such as a null code source or a non-file URL, gives null instead of an
      // exception.
      return new File(JarLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (URISyntaxException | RuntimeException e) {
      return null;
    }
  }
}
