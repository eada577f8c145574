package aws157.instancecontroller.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers for downloads: prepare the local file before writing, remove it after a failure.
 */
public class FileUtilities {
    private static Logger log = LoggerFactory.getLogger(FileUtilities.class);

    private FileUtilities() {
    }

    /**
     * Makes the file's parent directories and leaves an empty file at its path, truncating any
     * earlier content. Returns the same file, or throws an IOException if it cannot be created.
     */
    public static File createNewFile(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create directory " + parent.getPath());
        }
        if (!file.createNewFile()) {
            if (!file.isFile()) {
                throw new IOException("Unable to create file " + file.getPath());
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.setLength(0);
            }
        }
        return file;
    }

    /**
     * Deletes the file if it is there. A failure is logged, not thrown.
     */
    public static void deleteIfExists(File file) {
        if (file != null && file.exists() && !file.delete()) {
            log.warn("Unable to delete {}", file.getAbsolutePath());
        }
    }
}
