/*
 * Checks LockFile across two processes. A child JVM runs LockFile's main on a temporary lock path
 * with a second argument of 20000, and the test waits until the child's pid is in the file. It
 * then expects its own LockFile on that path to be refused. Once the child is destroyed and has
 * exited, the lock can be taken here, and the file then holds this process's pid.
 */
package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LockFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void secondHolderIsRefusedAndPidIsWritten() throws Exception {
    File lock = new File(tmp.getRoot(), "ic.lock");
    Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), LockFile.class.getName(), lock.getPath(), "20000")
        .inheritIO().start();
    try {
      String pid = String.valueOf(holder.pid());
      long deadline = System.currentTimeMillis() + 15000;
      // Polls every 50 ms for up to 15 s, because the child writes its pid some time after it
      // starts; the assertion below reports the timeout.
      while (!(lock.exists() && pid.equals(read(lock))) && System.currentTimeMillis() < deadline) {
        Thread.sleep(50);
      }
      assertEquals(pid, read(lock));
      try (LockFile second = new LockFile(lock, "other")) {
        fail("a second holder got the lock");
      } catch (RuntimeException expected) {
        assertEquals("Unable to grab lock", expected.getMessage());
      }
      // The refused attempt must leave the holder's pid in the file.
      assertEquals(pid, read(lock));
    } finally {
      holder.destroy();
      // waitFor makes sure the child has really exited before this process takes the lock below.
      holder.waitFor();
    }
    try (LockFile after = new LockFile(lock)) {
      assertEquals(LockFile.getPid(), read(lock));
    }
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
  }
}
