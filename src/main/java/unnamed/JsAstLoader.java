package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.mozilla.javascript.ast.AstRoot;

/**
 * Loads the (cached) tree of a JavaScript file where no checked exception may pass.
 */
public final class JsAstLoader {

  private JsAstLoader() {
  }

  /** The tree of the file; a read failure is thrown as {@link UncheckedIOException}. */
  public static AstRoot loadAst(String fileName) {
    try {
      File file = new File(fileName);
      // The canonical path is JsAstParser's cache key, so different spellings of one file share
      // one tree.
      return JsAstParser.parseFile(file.getCanonicalPath(), file.getName());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
