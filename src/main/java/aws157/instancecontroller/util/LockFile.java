/*
 * Holds an exclusive, non-blocking lock on a file so only one process at a time owns it. Once the
 * lock is taken, it writes an identifying string into the file, by default this process's pid. The
 * lock and file stay held until close() releases them.
 */
package aws157.instancecontroller.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

public class LockFile implements AutoCloseable {
  FileLock solitarityLock = null;
  RandomAccessFile solitarityFile;
  public LockFile(File solitarityLockFile) throws IOException, InterruptedException {
    this(solitarityLockFile, getPid());
  }

  public LockFile(File solitarityLockFile, String contentToPutIfGrabbed) throws IOException {
    // "rws" opens for reading and writing, creating the file if absent, and flushes every content
    // and metadata write synchronously to storage.
    solitarityFile = new RandomAccessFile(solitarityLockFile, "rws");

    // tryLock returns null instead of waiting when another process holds the lock; the file is
    // then closed and a RuntimeException signals failure.
    if ((solitarityLock = solitarityFile.getChannel().tryLock()) == null) {
      solitarityFile.close();
      throw new RuntimeException("Unable to grab lock");
    } else {
      // Truncating first leaves no trailing bytes from longer content written by an earlier
      // holder.
      solitarityFile.setLength(0);
      solitarityFile.writeBytes(contentToPutIfGrabbed);
    }
  }

  @Override
  public void close() throws IOException {
    // Each resource is nulled after release, so a second close() does nothing.
    if (solitarityLock != null) {
      solitarityLock.release();
      solitarityLock = null;
    }
    if (solitarityFile != null) {
      solitarityFile.close();
      solitarityFile = null;
    }
  }

  /**
   * Returns this process's pid as the parent pid of a spawned shell.
   */
  public static String getPid() throws IOException, InterruptedException {
    List<String> commands = new ArrayList<>();
    commands.add("/bin/bash");
    commands.add("-c");
    // In the spawned shell, $PPID is the pid of its parent, this JVM; a nonzero exit or missing
    // output line raises RuntimeException.
    commands.add("echo $PPID");
    ProcessBuilder pb = new ProcessBuilder(commands);
    Process pr = pb.start();
    pr.waitFor();
    if (pr.exitValue() !=0) {
      throw new RuntimeException("Could not get pid");
    }

    BufferedReader outReader = null;
    try {
      outReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
      String line = outReader.readLine();
      if (line == null) {
        throw new RuntimeException();
      } else {
        return line.trim();
      }
    } finally {
      if (outReader != null) {
        outReader.close();
      }
    }
  }

  /**
   * Test, hold the lock for the given number of milliseconds if you can get it
   */
  public static void main(String[] args) throws NumberFormatException, InterruptedException, IOException {
    // The lock is not closed here, so it stays held until the sleep ends and the JVM exits.
    new LockFile(new File(args[0]));
    Thread.sleep(Long.valueOf(args[1]));
  }
}
