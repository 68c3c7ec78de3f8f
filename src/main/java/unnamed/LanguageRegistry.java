package unnamed;

import java.io.File;

import org.lorlerix.analysis.ar.nodes.ARFile;

/**
 * Gives the AR loader of a language.
 */
public abstract class LanguageRegistry {
  /**
   * Created once when the class loads, so every Python caller shares this one loader.
   */
  private static final FileLoader PYTHON = new FileLoader();

  /** The loader of the language; one instance per language, shared by all callers. */
  public static LanguageRegistry forLanguage(Language language) {
    if (language == Language.Python) {
      return PYTHON;
    }
    // Unreachable while Python is the only constant; a new language needs its own branch above
    // this line.
    throw new IllegalArgumentException("no loader for " + language);
  }

  /**
   * Loads a source file's AR.
   *
   * @param path        absolute path of the source file
   * @param importsJson the imports file mapping each file's imports to files
   * @param scriptDir   the folder holding the helper scripts
   * @return the file's AR
   * @throws ClassLoadException when the AR cannot be produced or read
   */
  public abstract ARFile loadFile(String path, String importsJson, File scriptDir) throws ClassLoadException;
}
