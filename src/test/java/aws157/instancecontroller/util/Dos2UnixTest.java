/*
 * Exercises Dos2Unix on files in a temporary folder. A script whose lines end in CR LF is detected
 * as a Windows script and rewritten with LF endings. The rewrite keeps the file's POSIX
 * permissions. A file that begins with an ELF header is not taken for a script even though it
 * holds a CR LF pair.
 */
package aws157.instancecontroller.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Dos2UnixTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aScriptWithWindowsLineEndsIsRewrittenWithUnixOnes() throws Exception {
        File script = tmp.newFile("bootstrap.sh");
        // The lone CR between a and b has no LF after it.
        Files.write(script.toPath(), "#!/bin/bash\r\necho a\rb\r\n".getBytes(StandardCharsets.UTF_8));

        assertTrue(Dos2Unix.isWindowsScript(script));
        File converted = Dos2Unix.convertWindowsScriptToUnix(script);

        // The expected text keeps that lone CR, so only CR LF pairs become LF.
        assertEquals("#!/bin/bash\necho a\rb\n",
                new String(Files.readAllBytes(converted.toPath()), StandardCharsets.UTF_8));
        // Once no CR LF pair remains, the converted file no longer counts as a Windows script.
        assertFalse(Dos2Unix.isWindowsScript(converted));
    }

    @Test
    public void anExecutableScriptKeepsItsPermissions() throws Exception {
        File script = tmp.newFile("run.sh");
        Files.write(script.toPath(), "#!/bin/sh\r\necho hi\r\n".getBytes(StandardCharsets.UTF_8));
        // rwxr-xr-x is 0755; the converted file must report exactly this permission set, execute
        // bits included.
        Set<PosixFilePermission> mode = PosixFilePermissions.fromString("rwxr-xr-x");
        Files.setPosixFilePermissions(script.toPath(), mode);

        File converted = Dos2Unix.convertWindowsScriptToUnix(script);

        assertEquals(mode, Files.getPosixFilePermissions(converted.toPath()));
    }

    @Test
    public void aBinaryIsNotTakenForAWindowsScript() throws Exception {
        File binary = tmp.newFile("tool");
        byte[] bytes = {0x7f, 'E', 'L', 'F', 0, '\r', '\n'};
        Files.write(binary.toPath(), bytes);

        assertFalse(Dos2Unix.isWindowsScript(binary));
        // The check must leave the binary's bytes untouched.
        assertArrayEquals(bytes, Files.readAllBytes(binary.toPath()));
    }
}
