/*
 * Keeps log directories from filling their partitions in two ways. The scheduled path runs on a
 * single daemon thread: for each configured directory it measures the partition, lists the files
 * largest first, works out size and modification-time percentiles, and turns those into a number
 * of MB to delete. It then tries looser and looser size and age filters until one covers that
 * amount, and deletes every file that filter selects. The static deep-clean path uses lsof to find
 * log files that EMR processes have open for writing on a mount. It runs a one-off manager over
 * their folders and, if space is still short, deletes large open files and kills their owners.
 * Files that fail to delete are skipped on later cycles until the set is cleared every tenth
 * cycle.
 */
package aws157.instancecontroller.common;

import amazon.emr.metrics.MetricsSaver;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.monitor.model.profile.InstanceMetricProfile;
import aws157.instancecontroller.monitor.model.profile.ProcessesInfo;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.Stoppable;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultiset;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constant disk space scanner and cleaner.
 */
public class DiskSpaceManager implements Runnable, Stoppable {
  static private Logger logger = LoggerFactory.getLogger(DiskSpaceManager.class);

  /**
   * Byte count of one MB, 1048576; every division by it truncates, so 1.9 MB reads as 1.
   */
  public static final long MB = 1024 * 1024L;

  public static final String LOGS_ROOT_DIR = "/mnt/var/log";
  public static final String EMR_ROOT_DIR = "/emr";

  public static final String IC_LOG_DIR = "/emr/instance-controller/log";
  public static final String LOGPUSHER_LOG_DIR = "/emr/logpusher/log";
  /**
   * 3,600,000 ms, the base for the one- and two-hour age cutoffs in run.
   */
  public static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;

  //when free space > this ratio, we can be more relax about cleanup.
  private static final double LESS_FREQ_SCAN_FREE_SPACE_RATIO = 0.50d;
  /**
   * Matches names ending in .log or .out, optionally followed by a rotation suffix made of digits,
   * dots, underscores or dashes and an optional .gz, so "app.log", "app.out.1" and "app.log.3.gz"
   * all match.
   */
  private static final String LOG_FILE_REGEX = "^.*\\.(log|out)([-.][0-9_.\\-]*(\\.gz)?)?$";
  /**
   * 2^30 bytes; in the deep clean, only open files strictly larger than this are removed.
   */
  private static final long LARGE_OPEN_FILE_REMOVAL_THRESHOLD = 1073741824L;

  /**
   * Serializes scan and cleanup runs across all instances.
   */
  final private static Object LOCK = new Object();

  final private DiskSpaceManagerConfig config;

  /**
   * Counts run calls on this instance and is changed only under LOCK; it drives the
   * every-tenth-cycle full scan and the clearing of unableToDeleteFiles.
   */
  private int cycle = 0;

  /**
   * One thread, so a run that takes longer than periodSec delays the next run rather than
   * overlapping it.
   */
  final private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new DaemonThreadFactory());

  private boolean shutdown = false;

  /**
   * Holds the paths whose delete returned false, including every candidate in dryrun mode, so the
   * same files are not picked and retried on each cycle.
   */
  final private Set<String> unableToDeleteFiles = new HashSet<>();

  /**
   * Filled once at construction by running df, so mounts added later are not seen by this
   * instance.
   */
  final private Set<String> emrMounts = detectEmrMounts();

  /**
   * Daemon threads do not keep the JVM alive after the rest of the program ends; they are named
   * dsm-1, dsm-2 and so on.
   */
  static class DaemonThreadFactory implements ThreadFactory {

    int id = 0;

    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r);
      thread.setDaemon(true);
      thread.setName("dsm-" + (++id));
      return thread;
    }
  }

  /**
   * Plain mutable holder; run reads its fields on every cycle, so changes made after start apply
   * to the next cycle.
   */
  public static class DiskSpaceManagerConfig {

    /**
     * Each limit is given both in MB and as a fraction of the total size of the partition holding
     * root, and computeMBToDelete compares the directory's file total against both.
     */
    public static class DirConfig {

      final public String root;

      public DirConfig(String dir) {
        root = dir;
      }

      /**
       * each dir has min/max file config to control how much file to keep / delete.
       */
      //if dir total min is below this size, do nothing
      public long minSizeMb = 1024;
      /**
       * A directory counts as too small to clean if it is under either minSizeMb or this share of
       * the partition.
       */
      public double minSizeRatio = 0.01d;
      //if dir total file size is above max, need delete to below max
      public long maxSizeMb = 20240;
      /**
       * Both maxSizeMb and this ratio must be exceeded before the over-limit branch applies.
       */
      public double maxSizeRatio = 0.2d;
      //if dir total file size is below mid and disk free space is not low, do nothing
      public long midSizeMb = 10240;
      /**
       * Both mid limits must be undercut, with more than 20% free, for the directory to be left
       * alone.
       */
      public double midSizeRatio = 0.05d;

      /**
       * Null accepts every file; otherwise a regex that RegexFileFilter tests against each file
       * name.
       */
      public String filePattern = null;

    }

    public int initialDelaySec = 30;
    public int periodSec = 60;
    /**
     * When true, nothing is deleted, and each candidate is added to unableToDeleteFiles instead.
     */
    public boolean dryrun = false;
    public List<DirConfig> dirs = new ArrayList<>();
  }

  /**
   * Watches the fixed log directories plus the four action paths from properties, with no pattern,
   * so every file under them may be deleted.
   */
  public static DiskSpaceManagerConfig createProdConfig(ApplicationProperties properties) {
    return createConfigForDirectories(Arrays.asList(LOGS_ROOT_DIR, IC_LOG_DIR, LOGPUSHER_LOG_DIR,
        properties.getBootstrapActionsLoggingPath(), properties.getBootstrapActionsWorkingPath(),
        properties.getSystemActionsLoggingPath(), properties.getSystemActionsWorkingPath()), null);
  }

  /**
   * @return DiskSpaceManagerConfig with dirs[] populated with the given paths, and the given file pattern.
   */
  public static DiskSpaceManagerConfig createConfigForDirectories(Collection<String> directories, String filePattern) {
    // Each directory keeps the default thresholds and shares the same file pattern.
    DiskSpaceManagerConfig config = new DiskSpaceManagerConfig();
    for (String directory : directories) {
      DiskSpaceManagerConfig.DirConfig dirConfig = new DiskSpaceManagerConfig.DirConfig(directory);
      dirConfig.filePattern = filePattern;
      config.dirs.add(dirConfig);
    }
    return config;
  }

  public DiskSpaceManager(ApplicationProperties properties) {
    this(createProdConfig(properties));
  }

  /**
   * Rejects a null or empty root up front, because run builds a File from every root; the config
   * object is kept by reference, not copied.
   */
  public DiskSpaceManager(DiskSpaceManagerConfig config) {
    for (DiskSpaceManagerConfig.DirConfig dir : config.dirs) {
      if (dir.root == null || dir.root.isEmpty()) {
        throw new RuntimeException("Invalid DirConfig");
      }
    }
    this.config = config;
    logger.info("Constructed DiskSpaceManager");
  }

  public void start() {
    logger.info("Starting execution of DiskSpaceManager");
    // Exceptions inside run are caught, which matters because an exception escaping a
    // scheduleAtFixedRate task would stop all later runs.
    scheduler.scheduleAtFixedRate(this, this.config.initialDelaySec, this.config.periodSec, TimeUnit.SECONDS);
  }

  @Override
  public void run() {
    try {
      synchronized (LOCK) {
        cycle++;
        // Logs each detected mount and publishes their summed free MB as the FreeDiskSpaceMb
        // metric on every cycle.
        showDisks(this.emrMounts);
        //clear unable to delete errors every 10 cycles.
        if (cycle % 10 == 0) {
          this.unableToDeleteFiles.clear();
        }

        for (DiskSpaceManagerConfig.DirConfig dir : config.dirs) {
          String rootDir = dir.root;

          File f = new File(rootDir);
          // These are totals for the partition that holds rootDir; for a path that does not exist
          // getTotalSpace returns 0, getRatio then gives 1, and the directory is skipped except on
          // every tenth cycle.
          long totalSpaceMb = f.getTotalSpace() / MB;
          long freeSpaceMb = f.getFreeSpace() / MB;
          double freeSpaceRatio = getRatio(freeSpaceMb, totalSpaceMb);
          logger.info(String.format("cycle %d %s freeSpaceMb: %d/%d MB freeRatio:%4.2f", cycle, rootDir, freeSpaceMb, totalSpaceMb, freeSpaceRatio));

          // With plenty of free space, only scan every 10th cycle.
          if (freeSpaceRatio > LESS_FREQ_SCAN_FREE_SPACE_RATIO && cycle % 10 != 0) {
            continue;
          }

          //listfiles and order by len desc
          TreeMultiset<File> files = listFilesRecursive(rootDir, ListOrder.ORDER_BY_LEN_DESC, dir.filePattern);
          // Dropping known failures before computing stats keeps them out of the percentiles and
          // out of the byte totals the filters compare against.
          removeUnableToDeleteOnes(files);
          if (files.size() == 0) {
            continue;
          }
          DiskSpaceManager.FileStat lenStat = computeFileSizeStat(files);
          DiskSpaceManager.FileStat timeStat = computeFileTimeStat(files);

          showFilesStat(rootDir, lenStat, timeStat);

          // The sum of all listed file lengths, truncated to whole MB.
          long sizeMB = lenStat.sum / MB;
          long MBtoDelete = computeMBToDelete(dir, sizeMB, freeSpaceMb, totalSpaceMb);
          if (MBtoDelete <= 0) {
            continue; // we don't need delete anything
          }
          long bytesToDelete = MBtoDelete * MB;

          //try series of filters to get candidates we need to delete
          long todayMinus2 = System.currentTimeMillis() - 2 * ONE_HOUR_MILLIS;
          long todayMinus1 = System.currentTimeMillis() - ONE_HOUR_MILLIS;
          long todayMinusMinute10 = System.currentTimeMillis() - 10 * 60 * 1000;
          long todayMinusMinute = System.currentTimeMillis() - 1 * 60 * 1000;
          //look for big files then look for small files
          Collection<File> qualified;
          // The first filter whose qualifying bytes reach bytesToDelete wins, and all of its files
          // are deleted, not just enough of them. Size tp90 with 10 distinct lengths is the 9th
          // smallest, so only the two largest files pass; time tp50 keeps the older half, and time
          // tp90 keeps about 90% of the files.
          if (getQualifiedByte(files, lenStat.tp90, timeStat.tp50) >= bytesToDelete) {
            qualified = getQualifiedFiles(files, lenStat.tp90, timeStat.tp50);
          } else if (getQualifiedByte(files, lenStat.tp90, timeStat.tp90) >= bytesToDelete) {
            qualified = getQualifiedFiles(files, lenStat.tp90, timeStat.tp90);
          } else if (getQualifiedByte(files, lenStat.tp50, timeStat.tp50) >= bytesToDelete) {
            qualified = getQualifiedFiles(files, lenStat.tp50, timeStat.tp50);
          } else if (getQualifiedByte(files, lenStat.tp50, timeStat.tp90) >= bytesToDelete) {
            qualified = getQualifiedFiles(files, lenStat.tp50, timeStat.tp90);
          } else if (getQualifiedByte(files, 0, todayMinus2) >= bytesToDelete) {
            qualified = getQualifiedFiles(files, 0, todayMinus2);
          } else if (getQualifiedByte(files, 0, todayMinus1) >= bytesToDelete) {
            qualified = getQualifiedFiles(files, 0, todayMinus1);
          } else if (getQualifiedByte(files, 0, todayMinusMinute10) >= bytesToDelete) {
            qualified = getQualifiedFiles(files, 0, todayMinusMinute10);
          } else {
            //last resort, return any file last modify minute ago
            qualified = getQualifiedFiles(files, 0, todayMinusMinute);
          }

          deleteFiles(qualified, rootDir);
        }
      }
    } catch (Exception e) {
      // Only the message is logged; catching here keeps the fixed-rate schedule alive.
      logger.error("DiskSpaceManager exception {}", e.getMessage());
    }
  }

  /**
   * Deletes each candidate and logs the count and MB freed for this cycle and root.
   */
  private void deleteFiles(Collection<File> files, String rootDir) {
    traceFiles("About to delete ", files);
    int numDeleted = 0;
    long byteDeleted = 0;
    for (File file : files) {
      // The length is read before deleting, because a deleted file reports length 0.
      long lengthToBeDeleted = file.length();
      // In dryrun mode ok is always false, so every candidate is recorded as undeletable.
      boolean ok = config.dryrun ? false : FileUtils.delete(file, false);
      if (ok) {
        numDeleted++;
        byteDeleted += lengthToBeDeleted;
      } else if (!unableToDeleteFiles.contains(file.getPath())) {
        unableToDeleteFiles.add(file.getPath());
      }
    }
    logger.info("Cycle {} deleted {} files total {} MB under {}", cycle, numDeleted, byteDeleted / MB, rootDir);
  }

  @Override
  public void stop(boolean waitTillTermination) throws InterruptedException {
    try {
      this.shutdown = true;
      this.scheduler.shutdownNow();
    } catch (Exception e) {
      logger.error("Error while stopping DiskSpaceManager ", e);
    }
  }

  //utility functions to perform scanning and deletion
  void removeUnableToDeleteOnes(TreeMultiset<File> files) {
    if (this.unableToDeleteFiles.size() == 0) {
      return;
    }
    Iterator<File> iter = files.iterator();
    while (iter.hasNext()) {
      File file = iter.next();
      if (this.unableToDeleteFiles.contains(file.getPath())) {
        iter.remove();
        continue;
      }
    }
  }

  //core algorithm to determine how much file to delete
  long computeMBToDelete(DiskSpaceManagerConfig.DirConfig dirConfig, long sizeMb, long freeSpaceMb, long totalSpaceMb) {
    double sizeRatio = getRatio(sizeMb, totalSpaceMb);
    double freeSpaceRatio = getRatio(freeSpaceMb, totalSpaceMb);
    if (sizeMb < dirConfig.minSizeMb || sizeRatio < dirConfig.minSizeRatio) {
      //if we don't use enough space, nothing to delete
      return 0;
    } else if (sizeMb < dirConfig.midSizeMb && sizeMb < dirConfig.midSizeRatio * totalSpaceMb && freeSpaceRatio > 0.20d) {
      //enough space, don't care about file size.
      return 0;
    } else if (sizeMb > dirConfig.maxSizeMb && sizeRatio > dirConfig.maxSizeRatio) {
      //over use into warning area
      long maxAllowedSizeMB = Math.min(dirConfig.maxSizeMb, (long)(dirConfig.maxSizeRatio * totalSpaceMb));
      logger.info("sizeMb {} is above maxSize, need delete {}", sizeMb, sizeMb - maxAllowedSizeMB);
      return sizeMb - maxAllowedSizeMB;
    } else if (freeSpaceRatio < 0.15d) {
      //disk is low on space, we need get free space to 0.2 of total size or delete to minSizeMb
      long freeNeeded = (long)((0.2d - freeSpaceRatio) * totalSpaceMb);
      //above already tested we over used
      long minAllowedSizeMb = Math.max(dirConfig.minSizeMb, (long)(dirConfig.minSizeRatio * totalSpaceMb));
      // The first branch already ensured sizeMb is at least both minimums, so this difference is
      // not negative apart from the truncation of the ratio-based limit.
      long toDelete = Math.min(freeNeeded, sizeMb - minAllowedSizeMb);
      logger.info("system is low on disk with freeSpaceRatio {}, need delete {} ", freeSpaceRatio, toDelete);
      return toDelete;
    } else {
      return 0;
    }
  }

  /**
   * Sums the lengths of the files that are at least lenThreshold bytes long and last modified at
   * or before timeThreshold; both bounds are inclusive, and each file's length and time are read
   * again on every call.
   */
  long getQualifiedByte(TreeMultiset<File> files, long lenThreshold, long timeThreshold) {
    long sum = 0;
    for (File file : files) {
      if (file.length() >= lenThreshold && file.lastModified() <= timeThreshold) {
        sum += file.length();
      }
    }
    logger.info("getQualifiedByte min:{} time:{} {}", lenThreshold, getTimeStr(timeThreshold), sum);
    return sum;
  }

  /**
   * Returns files at least lenThreshold long and last modified no later than timeThreshold, ordered by len desc.
   */
  TreeMultiset<File> getQualifiedFiles(TreeMultiset<File> files, long lenThreshold, long timeThreshold) {
    // Uses the length comparator again, so the result comes out largest first; the path tie-break
    // keeps distinct files of equal length as separate entries.
    TreeMultiset<File> out = TreeMultiset.create(new FileLengthComparator());
    for (File file : files) {
      if (file.length() >= lenThreshold && file.lastModified() <= timeThreshold) {
        out.add(file);
      }
    }
    return out;
  }

  /**
   * A zero total gives 1 rather than dividing by zero, so an unreadable path looks fully free to
   * run.
   */
  public static double getRatio(long v, long total) {
    double value = v;
    return total == 0 ? 1d : value / total;
  }

  /**
   * Builds a FileStat over file lengths in bytes, ready to read after update.
   */
  static FileStat computeFileSizeStat(Collection<File> files) {
    FileStat stat = new FileStat();
    for (File file : files) {
      stat.add(file.length());
    }
    stat.update();
    return stat;
  }

  /**
   * Builds a FileStat over lastModified times in epoch milliseconds.
   */
  static FileStat computeFileTimeStat(Collection<File> files) {
    FileStat stat = new FileStat();
    for (File file : files) {
      stat.add(file.lastModified());
    }
    stat.update();
    return stat;
  }

  static void computeAndShowFilesStat(String rootDir, Collection<File> files) {
    DiskSpaceManager.FileStat lenStat = computeFileSizeStat(files);
    DiskSpaceManager.FileStat timeStat = computeFileTimeStat(files);
    showFilesStat(rootDir, lenStat, timeStat);
  }

  public static enum ListOrder {
    ORDER_BY_LEN_DESC,
    ORDER_BY_TIME_ASC

  }

  public static TreeMultiset<File> listFilesRecursive(String rootPath, ListOrder order , String filePattern) {
    return listFilesRecursive(new File(rootPath), order, filePattern);
  }

  //return files in dir root sorted first to last
  public static TreeMultiset<File> listFilesRecursive(File root, ListOrder order, String filePattern) {
    TreeMultiset<File> out = TreeMultiset.create(
        (order == ListOrder.ORDER_BY_TIME_ASC) ? new FileTimeComparator() : new FileLengthComparator());

    if (!root.exists()) {
      return out;
    } else if (root.isFile()) {
      out.add(root);
      return out;
    }
    IOFileFilter fileFilter;
    if (filePattern == null) {
      fileFilter = TrueFileFilter.INSTANCE;
    } else {
      fileFilter = new RegexFileFilter(filePattern);
    }
    out.addAll(org.apache.commons.io.FileUtils.listFiles(root, fileFilter, TrueFileFilter.INSTANCE));
    return out;
  }

  /**
   * Logs one line per file, in the collection's own order, with its position, length, time and
   * path, followed by the length and time stats; an empty collection logs nothing.
   */
  public static void traceFiles(String msgPrefix, Collection<File> output) {
    if (output.size() == 0) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    int index = 0;
    for (File f : output) {
      index++;
      sb.append(String.format("\n%5d %9d %s %s", index, f.length(), getTimeStr(f.lastModified()), f.getPath()));
    }
    DiskSpaceManager.FileStat lenStat = computeFileSizeStat(output);
    DiskSpaceManager.FileStat timeStat = computeFileTimeStat(output);
    sb.append("\nlen  stats " + lenStat.getStatStr());
    sb.append(String.format("\ntime stats min:%s tp50:%s max:%s ", getTimeStr(timeStat.min), getTimeStr(timeStat.tp50),
        getTimeStr(timeStat.max)));

    logger.info("{} {} files :{}", msgPrefix, output.size(), sb.toString());
  }

  static void showFilesStat(String rootDir, FileStat lenStat, FileStat timeStat) {
    logger.info("{} stats : \n{}", rootDir, traceFilesStat(lenStat, timeStat));
  }

  static String traceFilesStat(FileStat lenStat, FileStat timeStat) {
    StringBuilder sb = new StringBuilder();
    sb.append("len  stats " + lenStat.getStatStr());
    sb.append(String.format("\ntime stats min:%s tp50:%s max:%s ", getTimeStr(timeStat.min), getTimeStr(timeStat.tp50),
        getTimeStr(timeStat.max)));
    return sb.toString();
  }

  //util function to show dir
  public static void showDirFilesRecursive(String path, ListOrder order) {
    TreeMultiset<File> files = listFilesRecursive(path, order, null);
    DiskSpaceManager.traceFiles(path + " contains ", files);
  }

  /**
   * Sort files from greater size to smaller size
   */
  public static class FileLengthComparator implements Comparator<File> {

    @Override
    public int compare(File o1, File o2) {
      long x = o1.length() - o2.length();
      if (x < 0) {
        return 1;
      } else if (x > 0) {
        return -1;
      } else {
        return o1.getPath().compareTo(o2.getPath());
      }
    }

  }

  /**
   * Sort files from older time to later time
   */
  public static class FileTimeComparator implements Comparator<File> {
    @Override
    public int compare(File o1, File o2) {
      if (o1.lastModified() < o2.lastModified()) {
        return -1;
      } else if (o1.lastModified() > o2.lastModified()) {
        return 1;
      } else {
        return o1.getPath().compareTo(o2.getPath());
      }
    }
  }

  /**
   * show total free space on EMR, first list all mount partitions then scan disks to show free space
   */
  public static void showEmrDisk() {
    Set<String> mounts = detectEmrMounts();
    showDisks(mounts);
  }

  /**
   * Logs each mount's total, free and used MB and publishes the sum of free MB as a metric.
   */
  public static void showDisks(Set<String> mounts) {
    long totalFreeSpaceMb = 0;
    for (String root : mounts) {
      File f = new File(root);
      long totalSpaceMb = f.getTotalSpace() / MB;
      long freeSpaceMb = f.getFreeSpace() / MB;
      totalFreeSpaceMb += freeSpaceMb;
      logger.info(String.format("%-6s total %7d MB free %7d MB used %6d MB", root, totalSpaceMb, freeSpaceMb, totalSpaceMb - freeSpaceMb));
    }
    MetricsSaver.addValue("FreeDiskSpaceMb", totalFreeSpaceMb);
  }

  /**
   * Takes the last column of each df line as the mount point and keeps / and anything starting
   * with /mnt, such as /mnt1 or /mnt/var. The header line ends in "on" and is dropped, and lines
   * of two words or fewer are skipped. If df fails, the method instead probes /, /mnt, /emr and
   * /mnt1 to /mnt31.
   */
  public static Set<String> detectEmrMounts() {
    Set<String> mounts = new HashSet<>();
    try {
      //list all mounted partitions, and keep the recognized ones
      String output = ProcessRunner.execSimpleCmd("df", true, true);
      List<String> sArray = Arrays.asList(output.split("\\n"));

      for (String s : sArray) {
        String[] words = s.trim().split("\\s+");
        if (words.length <= 2) {
          continue;
        }
        String root = words[words.length - 1];
        //check if start with /mnt or == /
        if (root.startsWith("/mnt") || root.equals("/")) {
          mounts.add(root);
        }
      }
    } catch (Exception ex) {
      //ignore any error, just assume something familiar
      logger.info("detectEmrMounts error {}", ex.getMessage());
      //just assume something standard
      if (FileUtils.dirExists("/")) {
        mounts.add("/");
      }
      if (FileUtils.dirExists("/mnt")) {
        mounts.add("/mnt");
      }
      if (FileUtils.dirExists("/emr")) {
        mounts.add("/emr");
      }
      for (int i = 1; i < 32; i++) {
        String dir = "/mnt" + i;
        if (FileUtils.dirExists(dir)) {
          mounts.add(dir);
        }
      }
    }
    return mounts;
  }

  //utility class to present file length or file age, in normal world, all are integers.
  public static class FileStat {

    public long sum = 0;
    public int count = 0;
    public double avg = 0;
    public long tp10 = 0;
    public long tp50 = 0;  //also known as median
    public long tp90 = 0;
    public long min = 0;
    public long max = 0;

    /**
     * Set by add and cleared by update, so reading the stats repeatedly does not rescan values.
     */
    boolean needupdate = false;

    TreeMap<Long, Integer> values = new TreeMap<Long, Integer>();

    public FileStat() {
      initialize();
    }

    /**
     * Resets only the derived fields; the values already added stay.
     */
    void initialize() {
      sum = 0;
      count = 0;
      avg = 0;
      tp10 = 0;
      tp50 = 0;
      tp90 = 0;
      min = 0;
      max = 0;
    }

    public void add(long item) {
      if (!values.containsKey(item)) {
        values.put(item, 1);
      } else {
        values.put(item, values.get(item) + 1);
      }
      needupdate = true;
    }

    //recompute stats based items in values
    public void update() {
      // With no adds since the last update, the previous results stand, so a FileStat that never
      // received a value keeps all its fields at zero.
      if (!needupdate) {
        return;
      }
      initialize();

      if (values.size() > 0) {
        this.min = values.firstKey();
        this.max = values.lastKey();
      }

      for (Map.Entry<Long, Integer> e : values.entrySet()) {
        this.sum += e.getKey() * e.getValue();
        this.count += e.getValue();
      }
      if (count > 0) {
        this.avg = sum * 1d / count;
        // Converts each percentile to a zero-based rank, for example ceil(4 * 0.9) - 1 = 3 for
        // four values.
        int index10 = (int)Math.ceil(this.count * 0.10) - 1;
        int index50 = (int)Math.ceil(this.count * 0.50) - 1;
        int index90 = (int)Math.ceil(this.count * 0.90) - 1;

        boolean found10 = false;
        boolean found50 = false;
        boolean found90 = false;
        // Each rank drops by the count of each value in ascending order, and the first value that
        // takes it below zero holds that rank.
        for (Map.Entry<Long, Integer> e : values.entrySet()) {
          index10 -= e.getValue();
          index50 -= e.getValue();
          index90 -= e.getValue();
          if (index10 < 0 && !found10) {
            this.tp10 = e.getKey();
            found10 = true;
          }
          if (index50 < 0 && !found50) {
            this.tp50 = e.getKey();
            found50 = true;
          }
          if (index90 < 0 && !found90) {
            this.tp90 = e.getKey();
            found90 = true;
          }
        }
      }
      needupdate = false;
    }

    /**
     * Calls update first so that values added since the last read are reflected.
     */
    public String getStatStr() {
      update(); //make sure we are updated
      return String.format("c:%5d s:%d a:%8.2f min:%5d tp10:%5d tp50:%5d tp90:%5d max:%5d", this.count, this.sum,
          this.avg, this.min, this.tp10, this.tp50, this.tp90, this.max);
    }

    public String getStatStr(String prefix) {
      return String.format("%30s %s", prefix, getStatStr());
    }
  }

  /**
   * Formats in the JVM's default time zone to second precision.
   */
  final static DateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public static String getTimeStr(long value) {
    Date d = new Date(value);
    return FORMATTER.format(d);
  }

  /**
   * Scan and cleanup disk storage responsive to the given process
   *
   * @param mount the mount directory to scan
   * @param targetedFreeSpace targeted amount of free space in bytes
   * @param instanceMetricProfile the instance metrics profile include process information
   * @return true in case we reached the targeted free disk space, false otherwise
   */
  public static boolean scanAndCleanDisk(final String mount, Long targetedFreeSpace, InstanceMetricProfile instanceMetricProfile) {
    ProcessesInfo processesInfo = instanceMetricProfile.getProcessesInfo();
    final Map<String, ProcessesInfo.ProcessInfo> emrPidToProcessInfo = new HashMap<>();
    List<ProcessesInfo.ProcessInfo> emrProcesses = processesInfo.getEmrProcs();
    for (ProcessesInfo.ProcessInfo emrProcess : emrProcesses) {
      if (emrProcess.getConfig().isAllowCleanDiskFolder()) {
        emrPidToProcessInfo.put(emrProcess.getPid(), emrProcess);
      }
    }
    PriorityQueue<OpenFile> openFiles = scanOpenFiles(mount, emrPidToProcessInfo.keySet());
    boolean success = false;

    if (!openFiles.isEmpty()) {
      Set<String> directories = Sets.newHashSet();
      for (OpenFile openFile : openFiles) {
        directories.add(openFile.file.getParent());
      }

      try {
        // The new instance's cycle starts at 1, so its run skips any folder on a partition that is
        // more than half free, and it waits on LOCK if a scheduled run is active.
        DiskSpaceManager diskSpaceManager = new DiskSpaceManager(createConfigForDirectories(directories, LOG_FILE_REGEX));
        diskSpaceManager.run();
        File mountFile = new File(mount);
        long freeSpace = mountFile.getFreeSpace();
        logger.info("Free space after DSM run: {}", freeSpace);
        success = freeSpace >= targetedFreeSpace;

        if (!success) {
          // Clean open files
          Iterable<OpenFile> eligibleOpenFiles = Collections2.filter(Ordering.natural().sortedCopy(openFiles), new Predicate<OpenFile>() {
            @Override
            public boolean apply(OpenFile input) {
              // The get never misses, because scanOpenFiles kept only pids that are keys of this
              // map.
              return emrPidToProcessInfo.get(input.pid).getConfig().isAllowKill();
            }
          });
          // Asks for only the bytes still missing after the folder cleanup, and deletes only open
          // files larger than 1 GiB.
          success = cleanOpenFiles(eligibleOpenFiles, targetedFreeSpace - freeSpace, LARGE_OPEN_FILE_REMOVAL_THRESHOLD);
        }
      } catch (Exception e) {
        logger.error("Failed to clean open files due to error ", e);
      }
    }

    logger.info("Deep Clean Run Complete");
    return success;
  }

  /**
   * @param mount the mount directory to scan
   * @param pids pids whose open files are kept, or null for all
   * @return the open .log files being written under the mount, largest first
   */
  static PriorityQueue<OpenFile> scanOpenFiles(final String mount, Set<String> pids) {
    // OpenFile's natural order makes the queue's head the largest file.
    PriorityQueue<OpenFile> openFiles = new PriorityQueue<>();
    try {
      // Retrieve a list of open files from lsof
      ProcessRunner.CommandResult result = ProcessRunner.execCommand(new String[]{"/bin/sh", "-c",
          "sudo lsof " + mount + " | grep -P \".*\\.log$\" | grep -v hsqldb | awk '$4 ~ /^[0-9]*w$/ {print $2\",\"$7\",\"$9}'"});
      String[] lines = result.stdout.split("\\n");
      for (String line : lines) {
        logger.info("Found open file info: " + line);
        // Empty output splits into one empty line, and a missing column then throws; the catch
        // logs it and returns whatever was collected before, so later lines are not read.
        String[] cols = line.split(",");
        String pid = cols[0];
        Long size = Long.parseLong(cols[1]);
        String filePath = cols[2];

        // Only get open files for the configured pids
        if (pids == null || pids.contains(pid)) {
          openFiles.add(new OpenFile(new File(filePath), size, pid));
        } else {
          logger.info("PID {} isn't configured for disk cleanup, ignoring {}", pid, filePath);
        }
      }
    } catch (Exception e) {
      logger.error("Exception listing open files ", e);
    }
    return openFiles;
  }

  /**
   * Iterates over all the open files from largest to smallest and deletes them and kills their owner until enough space is freed.
   *
   * @param openFiles A priority queue of OpenFiles, sorted by size descending.  (Largest first.)
   * @param neededSpace Amount of space to clean, in bytes
   * @param minFileSizeToDelete only files larger than this are removed, in bytes
   * @return True if the space was cleared, false otherwise
   */
  static boolean cleanOpenFiles(Iterable<OpenFile> openFiles, long neededSpace, long minFileSizeToDelete) {
    for (OpenFile openFile : openFiles) {
      logger.info("Considering file {} with size {}, needed space {}",
          openFile.file.getPath(),
          openFile.fileSize,
          neededSpace);
      if (neededSpace >= 0 && openFile.fileSize > minFileSizeToDelete) {
        logger.info("Removing file {} and killing process {}", openFile.file.getPath(), openFile.pid);
        if (FileUtils.delete(openFile.file, true) && ProcessRunner.kill(openFile.pid, true)) {
          neededSpace -= openFile.fileSize;
        }
      }
    }

    return neededSpace <= 0;
  }

  /**
   * Orders by size, largest first, then by bare file name, so two files of the same name and size
   * in different folders compare as equal. equals and hashCode, in contrast, use the full file,
   * the pid and the size.
   */
  public static class OpenFile implements Comparable<OpenFile> {

    public final File file;
    public final String pid;
    public final Long fileSize;

    public OpenFile(File file, Long fileSize, String pid) {
      this.file = file;
      this.fileSize = fileSize;
      this.pid = pid;
    }

    @Override
    public int compareTo(OpenFile otherFile) {
      if (this.fileSize.compareTo(otherFile.fileSize) != 0) {
        return -1 * this.fileSize.compareTo(otherFile.fileSize);
      }
      return this.file.getName().compareTo(otherFile.file.getName());
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      OpenFile openFile = (OpenFile) o;

      if (file != null ? !file.equals(openFile.file) : openFile.file != null) {
        return false;
      }
      if (pid != null ? !pid.equals(openFile.pid) : openFile.pid != null) {
        return false;
      }
      return fileSize != null ? fileSize.equals(openFile.fileSize) : openFile.fileSize == null;
    }

    @Override
    public int hashCode() {
      int result = file != null ? file.hashCode() : 0;
      result = 31 * result + (pid != null ? pid.hashCode() : 0);
      result = 31 * result + (fileSize != null ? fileSize.hashCode() : 0);
      return result;
    }
  }
}
