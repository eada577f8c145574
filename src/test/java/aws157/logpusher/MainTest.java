/*
 * Checks that Main takes a lock file before starting work. While one instance runs, the file holds
 * the running process's pid, and a second instance on the same file throws without starting.
 * start() is overridden to count calls and release a latch, so the first instance can be awaited
 * and the count checked after the second attempt.
 */
package aws157.logpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.util.LockFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Counts start() calls across both instances; the refused instance must not add to it.
   */
  private final AtomicInteger starts = new AtomicInteger();
  /**
   * Released by the first start(), by which time the lock file has been written.
   */
  private final CountDownLatch started = new CountDownLatch(1);

  /** The log pusher with its work replaced, so only AppProcess's start-up steps run. */
  private Main logPusher(File lock) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("process.lock.file", lock.getPath());
    return new Main(new ApplicationProperties(properties)) {
      @Override
      protected void start() {
        starts.incrementAndGet();
        started.countDown();
      }
    };
  }

  @Test(timeout = 30000)
  public void runningProcessHoldsTheLockAndASecondStartIsRefused() throws Exception {
    // The previous default handler is saved and restored in finally, so any handler installed
    // during run does not outlive the test.
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    File lock = new File(tmp.getRoot(), "logpusher.pid");
    final Main first = logPusher(lock);
    Thread firstThread = new Thread(() -> {
      try {
        first.run();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    try {
      firstThread.start();
      assertTrue(started.await(20, TimeUnit.SECONDS));
      // Both instances share this JVM, so the file holds this JVM's pid, in ASCII.
      assertEquals(LockFile.getPid(), new String(Files.readAllBytes(lock.toPath()), StandardCharsets.US_ASCII));
      try {
        // The same lock path from the same JVM, so run must throw a RuntimeException before it
        // reaches start.
        logPusher(lock).run();
        fail("a second log pusher started while the first holds the lock");
      } catch (RuntimeException expected) {
        assertEquals(1, starts.get());
      }
      // Interrupting the running process ends it and releases the lock.
      firstThread.interrupt();
      firstThread.join();
      // Opening the lock anew after join shows the first instance released it; close frees it
      // again.
      new LockFile(lock, "next").close();
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
  }
}
