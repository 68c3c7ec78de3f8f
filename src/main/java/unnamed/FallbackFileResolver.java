package unnamed;

import java.io.File;
import java.net.MalformedURLException;

/**
*
* This module factory is responsible for un resolvable files handling
*/
public final class FallbackFileResolver implements ModuleFactory {

	@Override
	public final ResolvedModule createModule(File cwd, File file) throws MalformedURLException {
		// If resolving against cwd fails for any reason, the file's own directory is tried
		// instead. A second failure is not caught.
		try {
			return AppDirectoryHolder.createResolvedModule(cwd, file);
		} catch (Exception e) {
			return AppDirectoryHolder.createResolvedModule(file.getParentFile(), file);
		}
	}

}
