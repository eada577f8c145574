package aws157.instancecontroller.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to parse multi-line entries out of a service log.
 */
public class LogLineTailer {
  private static Logger logger = LoggerFactory.getLogger(LogLineTailer.class);

  TreeMap<Long, File> rmlogfiles = new TreeMap();
  private final String logdir;
  private final String logfilePrefix;
  private final String token;
  private File logfile;
  private long lastModified;
  private long lastLength;

  public LogLineTailer(String logdir, String logfilePrefix, String token) {
    this.logdir = logdir;
    this.logfilePrefix = logfilePrefix;
    this.token = token;
    // The constructor starts at the end of the newest file, so entries already present are never
    // returned.
    openLogFile();
  }

  /**
   * This function will read the logfile and extract the log entries whose
   * first line contains the token.
   * <p/>
   * This will check if the logfile has been modified since last scan. It will
   * detect if the logfile has been rotated.
   * <p/>
   * The function will return an array of string for all the sloglines the was
   * written to the logfile since last run.
   *
   * @return the matching log entries
   */
  public List<String> tailLogLines() {
    openLogFile();
    ArrayList<String> output = new ArrayList();

    // An unchanged mtime and length means there is nothing new to read.
    if (logfile == null
            || (lastModified >= logfile.lastModified() && lastLength == logfile.length())) {
      return output;
    }

    // A file shorter than the saved offset is treated as rotated. The rest is read from the
    // archive starting at lastLength, then the new file is read from its start.
    if (lastLength > logfile.length()) {
      // log has been rotated.
      File archiveFile = detectRotatedLogFile();
      if (archiveFile != null) {
        tailLogLinesFromFile(archiveFile, lastLength, token, output);
      }
      lastLength = 0;
    }

    long[] endOffset = {lastLength};
    tailLogLinesFromFile(logfile, lastLength, token, output, endOffset);

    lastModified = logfile.lastModified();
    lastLength = endOffset[0];

    return output;
  }

  /**
   * An entry starts at a line beginning with a "yyyy-MM-dd HH:mm:ss,SSS" timestamp, and the
   * following undated lines belong to it. Only entries whose first line contains the token are
   * kept, with trailing whitespace trimmed. A read error is logged and the entries gathered so far
   * are returned.
   */
  public static ArrayList<String> tailLogLinesFromFile(File logfile,
                                                       long offset,
                                                       String token,
                                                       ArrayList<String> output) {
    return tailLogLinesFromFile(logfile, offset, token, output, new long[1]);
  }

  private static ArrayList<String> tailLogLinesFromFile(File logfile,
                                                        long offset,
                                                        String token,
                                                        ArrayList<String> output,
                                                        long[] endOffset) {

    if (output == null) {
      output = new ArrayList();
    }

    endOffset[0] = offset;
    try (RandomAccessFile raf = new RandomAccessFile(logfile.getAbsolutePath(), "r")) {
      raf.seek(offset);

      String line = null;
      boolean primaryLine = false;
      boolean primaryMatch = false;

      StringBuilder sb = new StringBuilder();

      // RandomAccessFile.readLine maps each byte to one char, so multi-byte UTF-8 is not decoded.
      while ((line = raf.readLine()) != null) {
        primaryLine = tryParseDate(line) != null;
        if (primaryLine) {
          // The first section.
          if (sb.length() > 0) {
            // We are trying to stick the previous block into the output
            // queue.
            output.add(sb.toString().replaceFirst("\\s+$", ""));
            sb.setLength(0);
          }
          // A first line without the token also drops all its continuation lines.
          primaryMatch = line.contains(token);
          if (primaryMatch) {
            sb.append(line + "\n");
          }
        } else if (primaryMatch) {
          sb.append(line + "\n");
        }
      }
      endOffset[0] = raf.getFilePointer();

      if (sb.length() > 0) {
        // We are trying to stick the last block into the output
        // queue.
        output.add(sb.toString().replaceFirst("\\s+$", ""));
        sb.setLength(0);
      }
    } catch (Exception e) {
      logger.info("Read file error {}", e.getMessage());
    }

    return output;
  }


  private File detectLatestLogFile() {
    File folder = new File(this.logdir);
    File[] allFiles = folder.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // Picks the prefix*.log file with the newest mtime.
        return name.startsWith(logfilePrefix) && name.endsWith(".log");
      }
    });

    long lastModified = 0;
    File output = null;

    if (allFiles == null) {
      return null;
    }

    for (File f : allFiles) {
      if (f.lastModified() > lastModified) {
        output = f;
        lastModified = f.lastModified();
      }
    }

    return output;
  }

  /**
   * Assuming that the previous logfile scan has already dump out all the sloglines, this will find the next log file to
   * continue the operation.
   *
   * @return File object of the next logfile. null if nothing found.
   */
  private File detectRotatedLogFile() {
    File folder = new File(this.logdir);
    File[] allFiles = folder.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // Archives share the prefix, contain ".log" and do not end with the current name, e.g.
        // "app.log.1" beside "app.log". The first match in listFiles order is used.
        return name.startsWith(logfilePrefix)
                && name.contains(".log")
                && !name.endsWith(logfile.getName());
      }
    });

    for (File f : allFiles) {
      if (f.lastModified() >= lastModified
              && f.length() >= lastLength) {
        logger.info("Detected rotated {}", f.getAbsolutePath());
        return f;
      }
    }

    return null;
  }

  /**
   * Check the this.logfile property. If the logfile property is null, or if the logfile does not exist, then this will
   * try to detect and open the latest logfile. If this operation fails, it will set the logfile property to null.
   */
  private void openLogFile() {
    if (logfile != null && logfile.exists()) {
      // The file has already been detected and it is still there.
      return;
    }

    this.logfile = detectLatestLogFile();
    if (this.logfile != null) {
      // When a new file is picked up, reading starts at its current end.
      this.lastModified = this.logfile.lastModified();
      this.lastLength = this.logfile.length();
    }
  }

  public void runForever() {
    while (true) {
      try {
        // Polls once a second. An interrupt ends the loop.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        return;
      }

      List<String> lines = tailLogLines();
      for (String line : lines) {
        System.out.println(line);
      }
    }
  }

  /**
   * SimpleDateFormat is not thread-safe, which is why tryParseDate is synchronized.
   */
  private static final DateFormat SLOGLINE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

  private static synchronized Date tryParseDate(String line) {
    try {
      Date date = SLOGLINE_DATE_FORMAT.parse(line);
      return date;
    } catch (Exception e) {
      return null;
    }
  }

}
