/*
 * Command-line utility for an instance controller host: main registers every flag, parses the
 * arguments, then runs the first action in its if/else chain whose flag is defined, or prints
 * usage and exits. Some actions call a disk-space, RPC, Hadoop, SNS or graceful-shrink helper
 * once. Others loop until the process is killed, generating test files or polling job counters.
 * Logging is sent to the console and to an hourly-rolling file before parsing, so every action's
 * output reaches both. The shared --dryrun flag defaults to true and feeds both the clean and
 * graceful-shrink actions.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.Main;
import aws157.instancecontroller.common.DiskSpaceManager;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.common.model.LogFile;
import aws157.instancecontroller.distribution.DistributionUtils;
import aws157.instancecontroller.rpc.ConcreteRpcClient;
import aws157.instancecontroller.rpc.methods.GetApplicationsAllocationMethod;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceControllerTool {
  private static Logger logger = LoggerFactory.getLogger(InstanceControllerTool.class);

  public static final String ICTOOL_DIR = "/home/hadoop/ictool/";

  /**
   * Attaches a file appender at INFO threshold to the root log4j logger; the date pattern ends in
   * hours, so the file rolls over each hour and the rolled copy gets the hour-stamped suffix.
   */
  public static void configureIctoolLog4jDefault() {
    DailyRollingFileAppender fileAppender = new DailyRollingFileAppender();
    fileAppender.setFile("/emr/instance-controller/log/ictool.log");
    fileAppender.setDatePattern(".yyyy-MM-dd-HH");

    PatternLayout layout = new PatternLayout();
    layout.setConversionPattern("%d{ISO8601} %p %t: %m%n");

    fileAppender.setLayout(layout);

    fileAppender.setThreshold(Level.INFO);
    // activateOptions has to come after the file, date pattern, layout and threshold are set,
    // because it applies them and opens the file.
    fileAppender.activateOptions();

    org.apache.log4j.Logger.getRootLogger().addAppender(fileAppender);
  }

  /**
   * Exits with status 0, so a run with no recognised action is not reported as a failure to the
   * calling shell.
   */
  private static void showUsageAndExit() {
    System.out.println("Amazon EMR IC DiskSpaceManager Utility Usage Examples:\n");
    System.out.println("  1. ictool --list_disk");
    System.out.println("     Show disk spaces");
    System.out.println("  2. ictool --list /mnt/var/log");
    System.out.println("     List files in descending length order");
    System.out.println("  3. ictool --list /mnt/var/log --order_by_time");
    System.out.println("     List files in ascending last modification time order");
    System.out.println("  4. ictool --disk_space_manager");
    System.out.println("     Run as DiskSpaceManager daemon");
    System.out.println("  5. ictool --clean /mnt/var/log");
    System.out.println("     Run DiskSpaceManager once on the specific dir (dryrun by default)");
    System.out.println("  6. ictool --get_counters job_201409242225_0001");
    System.out.println("     Gets counters for specific job or list all jobs");
    System.out.println("  7. ictool --show_logfile_table");
    System.out.println("     Show content of LogFile table");
    System.out.println("  8. ictool --graceful_shrink");
    System.out.println("     Run Graceful Shrink Tool");
    System.out.println("  9. ictool --sns_topics arn:aws:sns:us-east-1:123456789012:EMR-Resource-Alarm");
    System.out.println("     Register the AWS SNS Topic ARNs for sending alarms");
    System.out.println(" 10. ictool --slave_scripts");
    System.out.println("     Generate scripts like execute_on_slaves_template etc");
    System.out.println("");

    System.exit(0);
  }

  /**
   * All options must be registered before parseArguments fills their defined and value fields.
   * Because the branches below are tested in order, only the first matching action runs when
   * several are given; for example, --list_disk together with --clean only shows disks.
   */
  public static void main(String[] args) throws Exception {
    Main.enableLog4jToConsole();
    configureIctoolLog4jDefault();

    Options options = new Options();
    Options.SimpleOption dsmOption = options.noArg("--disk_space_manager", "Run as DSM daemon");
    Options.SimpleOption listDiskOption = options.noArg("--list_disk", "List Disk");
    Options.SimpleOption ldOption = options.noArg("--ld", "List Disk");
    Options.OptionWithArgList listOption = options.withArgs("--list", "List files");
    Options.OptionWithArgList lsOption = options.withArgs("--ls", "List files");
    Options.SimpleOption orderByTimeOption = options.noArg("--order_by_time", "");
    Options.OptionWithArg dryrunOption = options.withArg("--dryrun", "Disable dryrun if false");
    Options.OptionWithArgList cleanOption = options.withArgs("--clean", "Clean files");
    Options.OptionWithArgList getCountersOption = options.withArgs("--get_counters", "");
    Options.OptionWithArgList generateLogFilesOption = options.withArgs("--generate_log_files",
        "Generate log files in a hadoop supported file system path");
    Options.OptionWithArgList generateJobHistoryLogFilesOption = options.withArgs("--generate_jh_log_files",
        "Generate jobhistory files in hdfs");
    Options.OptionWithArgList showLogFileOption = options.withArgs("--show_logfile_table", "");
    Options.SimpleOption gracefulShrinkOption = options.noArg("--graceful_shrink", "Test Graceful Shrink");
    Options.SimpleOption testOption = options.noArg("--test", "Adhoc Test");

    Options.OptionWithArgList snsTopicArnListOption = options.withArgs("--sns_topics",
        "Register the AWS SNS Topic ARNs for sending alarms");

    Options.SimpleOption slaveScriptsOption = options.noArg("--slave_scripts", "Generates slave scripts");
    Options.OptionWithArg listAppsOption = options.withArg("--list_apps",
        "Lists running applications and their location details");
    Options.OptionWithArg deepClean = options.withArg("--deep-clean",
        "Detects and cleans log files on the given mount");
    Options.OptionWithArg freeSpaceThresholdOption = options.withArg("--free-space-threshold",
        "Targeted amount of free space for cleaning");

    options.parseArguments(args);

    // Boolean.parseBoolean yields true only for "true" in any case, so any other text given to
    // --dryrun turns dry run off; leaving the flag out keeps it on.
    boolean dryrun = dryrunOption.defined ? Boolean.parseBoolean(dryrunOption.value) : true;

    if (listDiskOption.defined || ldOption.defined) {
      DiskSpaceManager.showEmrDisk();
    } else if (listOption.defined || lsOption.defined) {
      DiskSpaceManager.showEmrDisk();
      // The set merges the --list and --ls directories and drops duplicates, so a directory passed
      // to both is listed once; HashSet fixes no order for the directories.
      Set<String> dirs = new HashSet<>(listOption.values);
      if (lsOption.defined) {
        dirs.addAll(lsOption.values);
      }
      for (String dir : dirs) {

        // With --order_by_time the oldest-modified files come first; otherwise the largest files
        // come first.
        DiskSpaceManager.showDirFilesRecursive(dir,
          orderByTimeOption.defined ? DiskSpaceManager.ListOrder.ORDER_BY_TIME_ASC
              : DiskSpaceManager.ListOrder.ORDER_BY_LEN_DESC);
      }
    } else if (dsmOption.defined) {
      // Starts from the production settings in the default properties file, then overrides dry run
      // and sets the period to 20 seconds.
      DiskSpaceManager.DiskSpaceManagerConfig config =
          DiskSpaceManager.createProdConfig(ApplicationProperties.loadDefaultFile());
      config.dryrun = dryrun;
      config.periodSec = 20;

      new DiskSpaceManager(config).start();
      // Keeps main from returning after start; the process only ends when it is killed.
      while (true) {
        Thread.sleep(100000);
      }
    } else if (cleanOption.defined) {
      // Builds the configuration from scratch with one DirConfig per directory given, and calls
      // run directly instead of start, so the tool ends once run returns.
      DiskSpaceManager.DiskSpaceManagerConfig config = new DiskSpaceManager.DiskSpaceManagerConfig();
      for (String dir : cleanOption.values) {
        config.dirs.add(new DiskSpaceManager.DiskSpaceManagerConfig.DirConfig(dir));
      }
      config.dryrun = dryrun;
      DiskSpaceManager manager = new DiskSpaceManager(config);
      manager.run();
    } else if (getCountersOption.defined) {
      ConcreteRpcClient rpcClient =
          new ConcreteRpcClient(ConcreteRpcClient.newDefaultConfiguration());
      Ec2Metadata instance = new Ec2Metadata();
      HadoopConnector hadoopConnector = new HadoopConnector();
      // With no job ids, job statuses are fetched once and the tool ends; with ids, counters are
      // fetched for every id every 10 seconds until the process is killed.
      if (getCountersOption.values.size() == 0) {
        hadoopConnector.getJobStatuses();
      } else {
        while (true) {
          for (String jobId : getCountersOption.values) {
            Map<String, Map<String, Long>> counters =
                hadoopConnector.getCountersForJob__dontThrow(jobId, "FILE_BYTES_READ",
                  "FILE_BYTES_WRITTEN", "HDFS_BYTES_READ", "S3_BYTES_READ", "S3_BYTES_WRITTEN",
                  "S3 bytes read");
            // A null result is skipped, so the loop goes on with the next job id.
            if (counters != null) {
              for (Map<String, Long> values : counters.values()) {
                for (String k : values.keySet()) {
                  // Each counter name is right-aligned in a 40-character column before its value.
                  logger.info(String.format("%40s %d", k, values.get(k)));
                }
              }
            }
          }
          logger.info("Done get_counters");
          Thread.sleep(10000);
        }
      }
    } else if (generateLogFilesOption.defined) {
      int sleepTimeMs = 10;
      String dir = "file:///mnt/var/log/apps/";
      // The first positional argument is the sleep in milliseconds between files, and
      // Integer.parseInt throws on non-numeric text; the second replaces the target directory URI.
      if (generateLogFilesOption.values.size() > 0) {
        sleepTimeMs = Integer.parseInt(generateLogFilesOption.values.get(0));
      }
      if (generateLogFilesOption.values.size() > 1) {
        dir = generateLogFilesOption.values.get(1);
        // A trailing slash is added because createLogFiles concatenates the directory and the
        // relative file name with no separator.
        if (!dir.endsWith("/")) {
          dir += "/";
        }
      }
      createLogFiles(sleepTimeMs, dir);
    } else if (generateJobHistoryLogFilesOption.defined) {
      int sleepTimeMs = 10;
      int countPerPartition = 1000;
      // Positional arguments are the sleep in milliseconds (default 10), the files per partition
      // (default 1000) and a local input file to copy; the numeric ones must parse as integers.
      if (generateJobHistoryLogFilesOption.values.size() > 0) {
        sleepTimeMs = Integer.parseInt(generateJobHistoryLogFilesOption.values.get(0));
      }
      if (generateJobHistoryLogFilesOption.values.size() > 1) {
        countPerPartition = Integer.parseInt(generateJobHistoryLogFilesOption.values.get(1));
      }
      Path inputFile;
      if (generateJobHistoryLogFilesOption.values.size() > 2) {
        inputFile = Paths.get(generateJobHistoryLogFilesOption.values.get(2));
      } else {
        // create an input file
        inputFile = Files.createTempFile("ictool-jh", "gen");
        // The generated input file is removed when the JVM exits, which happens only when the
        // endless generator loop is stopped.
        inputFile.toFile().deleteOnExit();
        FileUtils.writeStringToFile("Hello " + InstanceControllerTool.class.getName(),
          inputFile.toString());
      }
      createJobHistoryFiles(sleepTimeMs, countPerPartition, inputFile);
    } else if (showLogFileOption.defined) {
      showLogFiles(showLogFileOption.value);
    } else if (gracefulShrinkOption.defined) {
      // Off the desktop, the tool exits with status 0 unless user data marks this node as master;
      // on a desktop the check is skipped.
      if (!ApplicationUtil.isDesktop()) {
        Ec2Metadata instance = new Ec2Metadata();
        if (!UserDataProvider.getUserData().isMaster) {
          logger.info("Run GracefulShrinkTool must run on master node");
          System.exit(0);
        }
      }
      if (dryrun) {
        logger.info("Run GracefulShrinkTool in read-only mode due to missing --dryrun overwrite");
      }
      // Runs read-only unless --dryrun was given a value that parses as false.
      GracefulShrinkTool shrinker = new GracefulShrinkTool(dryrun);
      shrinker.run();
    } else if (testOption.defined) {
      adhocTest();
    } else if (snsTopicArnListOption.defined) {
      // Only the count of topics the monitor reports as updated is logged.
      int updateNum = MonitorTool.updateSNSTopicArns(snsTopicArnListOption.values).updatedNum;
      logger.info("Updated {} SNS Topics to IC.", updateNum);
    } else if (slaveScriptsOption.defined) {
      SlaveShellScripts.generate();
    } else if (listAppsOption.defined) {
      listApplications(listAppsOption.getValue("server"));
    } else if (deepClean.defined) {
      // The mount defaults to "/" and the threshold to 1000000000; both are passed on as strings.
      cleanDisk(deepClean.getValue("/"), freeSpaceThresholdOption.getValue("1000000000"));
    } else {
      showUsageAndExit();
    }
  }

  /**
   * Cleaning happens on the instance controller side; this side only sends the mount and the
   * threshold text through an RPC client with default configuration.
   */
  private static void cleanDisk(String mount, String threshold) {
    ConcreteRpcClient rpcClient =
        new ConcreteRpcClient(ConcreteRpcClient.newDefaultConfiguration());
    rpcClient.cleanDisk(mount, threshold);
  }

  /**
   * On an error reason the message goes to stderr and the exit status is 1, so scripts can detect
   * failure; otherwise the serialized version and allocations are printed to stdout.
   */
  private static void listApplications(String type) {
    ConcreteRpcClient rpcClient =
        new ConcreteRpcClient(ConcreteRpcClient.newDefaultConfiguration());
    GetApplicationsAllocationMethod.Response response = rpcClient.getApplicationsAllocation(type);
    if (response.errorReason != null) {
      System.err.println("Failed to get applications location details: " + response.errorReason);
      System.exit(1);
    }
    System.out.println(DistributionUtils.serializeApplicationsAllocation(response.version,
      response.allocations));
  }

  private static void createLogFiles(int sleepTimeMs, String dir) throws IllegalArgumentException,
      IOException, InterruptedException {
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    Calendar calendar = Calendar.getInstance();

    int index = 0;
    long startTime = System.currentTimeMillis();
    FileSystem fs = FileSystem.get(new org.apache.hadoop.fs.Path(dir).toUri(), new Configuration());
    while (true) {
      index++;
      calendar.setTimeInMillis(System.currentTimeMillis());
      String filepath =
          String.format("%ssample-%d/log-%d.log.%s", dir, startTime, index,
            formatter.format(calendar.getTime()));

      // Content goes to a local temp file first; moveFromLocalFile deletes that source after
      // moving it, so temp files do not pile up.
      Path createdTempFile = Files.createTempFile("ictool", "gen");
      FileUtils.writeStringToFile("Hello " + filepath, createdTempFile.toString());

      fs.moveFromLocalFile(new org.apache.hadoop.fs.Path("file://" + createdTempFile.toString()),
        new org.apache.hadoop.fs.Path(filepath));
      logger.info("generated {}", filepath);
      Thread.sleep(sleepTimeMs);
    }
  }

  /**
   * Uses the configured done-dir. If it is null or empty, the fallback is the staging dir plus
   * "/history/done", e.g. /tmp/hadoop-yarn/staging/history/done when no staging dir is set.
   */
  private static String getHistoryServerDoneDir(Configuration conf) {
    String doneDir = conf.get("mapreduce.jobhistory.done-dir");
    if (StringUtils.isNullOrEmpty(doneDir)) {
      doneDir =
          conf.get("yarn.app.mapreduce.am.staging-dir", "/tmp/hadoop-yarn/staging") + "/history/done";
    }
    return doneDir;
  }

  private static void createJobHistoryFiles(int sleepTimeMs, int countPerPartition, Path inputFile)
      throws IllegalArgumentException, IOException, InterruptedException {
    Configuration conf = new Configuration();
    String historyServerDoneDir = getHistoryServerDoneDir(conf);
    FileSystem fs =
        FileSystem.get(new org.apache.hadoop.fs.Path("hdfs://" + historyServerDoneDir).toUri(),
          new Configuration());

    int count = 0;
    int partitionIdx = 0;
    int hourlyCount = 0;
    long hourlyWindowStartTime = System.currentTimeMillis();

    // The dash pattern becomes the file name suffix and the slash pattern becomes nested
    // year/month/day directories.
    DateTimeFormatter formatter1 = DateTimeFormat.forPattern("yyyy-MM-dd");
    DateTimeFormatter formatter2 = DateTimeFormat.forPattern("yyyy/MM/dd");
    while (true) {
      count++;
      // The counter restarts at 1, so with countPerPartition 1000 every partition holds log-1
      // to log-1000, which is 1000 files.
      if (count > countPerPartition) {
        count = 1;
        partitionIdx++;
      }
      DateTime now = DateTime.now();
      String fileName = String.format("log-%d.log.%s", count, formatter1.print(now.getMillis()));
      // For example, done dir /d, window start 5000, partition 2 and count 7 give
      // /d/<yyyy/MM/dd>/sample-5000-2/log-7.log.<yyyy-MM-dd>. Because the window start is reset
      // each hour, a new sample directory name begins after every reset, while the partition index
      // keeps counting.
      String targetPath =
          StringUtils.join('/', historyServerDoneDir, formatter2.print(now), "sample-"
              + hourlyWindowStartTime + "-" + partitionIdx, fileName);

      // Passing false keeps the source, so the same input file is copied again on every iteration.
      fs.copyFromLocalFile(false, new org.apache.hadoop.fs.Path("file://" + inputFile.toString()),
        new org.apache.hadoop.fs.Path(targetPath));
      hourlyCount++;
      logger.debug("generated {}", targetPath);
      // This is the position within the current partition, not a running total.
      if (count % 1000 == 0) {
        logger.info("generated {} jobhistory files in hdfs", count);
      }
      // Once more than an hour has passed since the window start, the hourly total is logged and
      // both the window start and the count are reset.
      if (System.currentTimeMillis() - hourlyWindowStartTime > 60 * 60 * 1000) {
        logger.info("generated {} files in hdfs in an hour", hourlyCount);
        hourlyWindowStartTime = System.currentTimeMillis();
        hourlyCount = 0;
      }
      Thread.sleep(sleepTimeMs);
    }
  }

  /**
   * Copies the logpusher database directory to /tmp/hsqldblp and opens Hibernate on the copy, or
   * on dbBasePath if given. It prints every LogFile row in log lines of up to 5000 rows, then
   * closes the connector and empties the temp copy. Returns early with only a log line if the
   * database directory does not exist.
   */
  private static void showLogFiles(String dbBasePath) throws IOException {
    File dbdir = new File("/emr/logpusher/db");
    if (!dbdir.exists()) {
      logger.info("No logpusher db dir");
      return;
    }
    File tmpdir = new File("/tmp/hsqldblp");
    org.apache.commons.io.FileUtils.copyDirectory(dbdir, tmpdir);
    if (dbBasePath == null) {
      dbBasePath = tmpdir.getPath();
    }
    org.hibernate.cfg.Configuration config =
        HibernateConfigurationFactory.newDefaultConfiguration(dbBasePath, false);
    logger.info("Initialize HibernateConnector to {}", dbBasePath);
    HibernateConnector hibernateConnector = new HibernateConnector(config);

    final int LOG_BATCH_SIZE = 5000;
    hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
      // The builder lives in the work unit so that rows can accumulate across loop iterations and
      // be cleared after each batch.
      final StringBuilder sb = new StringBuilder();

      @Override
      public void run(Session session) {
        // All rows are loaded into one list before any are printed.
        List<LogFile> items = session.createCriteria(LogFile.class).list();

        logger.info("HibernateDb contains {} LogFile", items.size());
        int index = 0;
        for (LogFile v : items) {
          index++;
          // The age is in seconds since the last uploaded modification time, and stays blank when
          // that time is null or zero.
          String lastModifyAge = "";
          if (v.getLastUploadedLength() != null) {
            if (v.getLastUploadedModifiedTime() != null
                && v.getLastUploadedModifiedTime().getMillis() != 0) {
              lastModifyAge =
                  String.format("%6ds", (System.currentTimeMillis() - v
                    .getLastUploadedModifiedTime().getMillis()) / 1000);
            }
            // Columns are index, uploaded length, age, SYS or USR (SYS when the type contains
            // "SYS"), UPD when the local file no longer matches, then the path; a mismatched row
            // also gets the stored MD5 appended.
            boolean md5Match = checkMd5Match(v);
            sb.append(String.format("\n%5d %8d %7s %3s %3s %s", index, v.getLastUploadedLength(),
              lastModifyAge, v.getType().contains("SYS") ? "SYS" : "USR", md5Match ? "" : "UPD",
              v.getPath()));
            if (!md5Match) {
              sb.append(" " + v.getLastUploadedMd5());
            }
          } else {
            // A row with no uploaded length has not been uploaded yet, so it is marked NEW with
            // blank length and age columns.
            sb.append(String.format("\n%5d %8s %7s %3s NEW %s", index, "", "",
              v.getType().contains("SYS") ? "SYS" : "USR", v.getPath()));
          }
          // Batches are flushed every 5000 rows. For example, 12000 rows log at 5000 and 10000,
          // and the loop below logs the last 2000. With no rows, index stays 0, so no batch line
          // is logged.
          if (index % LOG_BATCH_SIZE == 0) {
            logger.info("{}/{} LogFile:{}", index, items.size(), sb.toString());
            sb.setLength(0);
          }
        }
        if (index % LOG_BATCH_SIZE != 0) {
          logger.info("{}/{} LogFile:{}", index, items.size(), sb.toString());
        }
      }
    });
    // The connector is closed before the temp directory is emptied; cleanDirectory leaves the
    // directory itself in place.
    hibernateConnector.close();
    org.apache.commons.io.FileUtils.cleanDirectory(tmpdir);
  }

  /**
   * Checks the path, then the path with ".gz". If neither exists, the row counts as a match, so
   * deleted files are not flagged UPD. Otherwise it returns false when the stored MD5 is null or
   * differs from the file's MD5 string, which for the .gz case is the hash of the compressed file.
   */
  static boolean checkMd5Match(LogFile v) {
    File file = new File(v.getPath());
    if (!file.exists()) {
      // check .gz file
      file = new File(v.getPath() + ".gz");
    }
    if (!file.exists()) {
      // file does not exist
      return true;
    }

    byte[] md5 = FileUtils.getMd5OfFile(file);
    String md5str = FileUtils.md5BytesToString(md5);
    if (v.getLastUploadedMd5() == null || !md5str.equals(v.getLastUploadedMd5())) {
      return false;
    }
    return true;
  }

  /**
   * The body is empty, so --test only sets up logging and returns.
   */
  static void adhocTest() throws IOException {
  }
}
