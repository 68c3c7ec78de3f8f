package unnamed;

import java.io.File;
import java.net.MalformedURLException;

/** Turns a JavaScript file into a module record for the call graph. */
public interface ModuleFactory {

  /** The module of the file, named relative to {@code cwd}. */
  ResolvedModule createModule(File cwd, File file) throws MalformedURLException;
}
