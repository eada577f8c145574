package aws157.instancecontroller.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns scripts written with Windows line ends (CR LF) into Unix ones (LF), so that the shell can
 * run them.
 */
public class Dos2Unix {
    private static Logger log = LoggerFactory.getLogger(Dos2Unix.class);

    private Dos2Unix() {
    }

    /**
     * True for a text file with at least one CR LF line end. A file with a NUL byte is taken as a
     * binary and gives false, so executables are never rewritten.
     */
    public static boolean isWindowsScript(File file) throws IOException {
        boolean crlf = false;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            int previous = -1;
            int b;
            while ((b = in.read()) != -1) {
                if (b == 0) {
                    return false;
                }
                if (b == '\n' && previous == '\r') {
                    crlf = true;
                }
                previous = b;
            }
        }
        return crlf;
    }

    /**
     * Rewrites the file with every CR LF replaced by LF; a lone CR stays. The converted content
     * replaces the file at the same path, with the same permissions, and that file is returned.
     */
    public static File convertWindowsScriptToUnix(File file) throws IOException {
        File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".dos2unix");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
            int b;
            boolean pendingCr = false;
            while ((b = in.read()) != -1) {
                if (pendingCr && b != '\n') {
                    out.write('\r');
                }
                pendingCr = b == '\r';
                if (!pendingCr) {
                    out.write(b);
                }
            }
            if (pendingCr) {
                out.write('\r');
            }
        }
        Files.setPosixFilePermissions(tmp.toPath(), Files.getPosixFilePermissions(file.toPath()));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        log.info("Converted {} from Windows to Unix line ends", file.getPath());
        return file;
    }
}
