package org.lorlerix.utils.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.FileDeleter;

/**
 * The temporary folders the program created, deleted together at the end of a run.
 */
public class TempFolders {

    /**
     * A concurrent set lets folders be added from several threads and removed while iterating
     * without a ConcurrentModificationException.
     */
    private static final Set<Path> FOLDERS = ConcurrentHashMap.newKeySet();

    /** Creates a new temporary folder that {@link #deleteTempFolders()} removes. */
    public static Path create(String prefix) throws IOException {
        Path folder = Files.createTempDirectory(prefix);
        FOLDERS.add(folder);
        return folder;
    }

    /** Quietly and recursively deletes the folders created so far; never throws. */
    public void deleteTempFolders() {
        for (Path folder : FOLDERS) {
            try {
                FileDeleter.delete(folder.toFile());
            } catch (RuntimeException e) {
                // the run ends anyway; a folder left behind is harmless
            }
            // Removed even when deletion failed, so a later call does not retry that folder.
            FOLDERS.remove(folder);
        }
    }
}
