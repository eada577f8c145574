/*
 * Prepares a node's local Hadoop configuration from an instance group's site config entries. Both
 * setup and update copy each entry into a map keyed by property name. makeAndValidateDirs then
 * prunes each directory list in place to paths under existing top-level mounts, creating them.
 * Next the entries are grouped by file tag and each group is written as a whole site XML file.
 * setup also resets the shared static confFiles to the legacy directory and writes the metrics
 * list, the hadoop, yarn and mapred env scripts and the capacity scheduler locality delay; update
 * skips those extras. Every writer resolves paths through the static confFiles, so its directory
 * must be set before any file is written.
 */
package aws157.instancecontroller.distribution.traditional.app;

import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry;
import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.client.ExtraInstanceData.InstanceGroupInfo;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.distribution.traditional.common.ApplicationsInitializer;
import aws157.instancecontroller.distribution.traditional.common.ConfigEntry;
import aws157.instancecontroller.util.HadoopConfigXmlUtils;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraditionalApplicationsInitializer implements ApplicationsInitializer {
  private static Logger log = LoggerFactory.getLogger(TraditionalApplicationsInitializer.class);

  /**
   * Default configuration directory; setup always points confFiles back here through
   * initializeHadoopConfDir.
   */
  static final String HADOOP_CONF_DIR_LEGACY = "/home/hadoop/conf/";
  /**
   * Mutable static shared by every reader and writer in this class; it is replaced only when
   * initializeHadoopConfDir receives a different path.
   */
  static HadoopConfFiles confFiles = new HadoopConfFiles(HADOOP_CONF_DIR_LEGACY);
  /**
   * rwxr-xr-x, requested by createDir for each newly created directory, including created parents.
   */
  static final Set<PosixFilePermission> PERMS_755 = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
          PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE,
          PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE);

  /**
   * Keys whose values are comma-separated directory lists that makeAndValidateDirs prunes;
   * directoryConfigs below pairs the same six keys with relative names and file tags.
   */
  static final String[] DIRECTORY_KEYS = { "dfs.data.dir", "mapred.local.dir", "hadoop.tmp.dir", "dfs.name.dir", "fs.s3.buffer.dir", "yarn.nodemanager.local-dirs" };
  static final String NAMENODE_DIR = "namenode";
  static final String HDFS_DATA_DIR = "hdfs";
  static final String MAPRED_DATA_DIR = "mapred";
  static final String YARN_DATA_DIR = "yarn";
  /**
   * The ${user.name} reference is kept literally in this string.
   */
  static final String HADOOP_TMP_DIR = "tmp/hadoop-${user.name}";
  static final String S3_BUFFER_DIR = "s3";
  static final String NAMENODE_DIR_KEY = "dfs.name.dir";
  static final String HDFS_DATA_DIR_KEY = "dfs.data.dir";
  static final String MAPRED_DATA_DIR_KEY = "mapred.local.dir";
  static final String HADOOP_TMP_DIR_KEY = "hadoop.tmp.dir";
  static final String S3_BUFFER_DIR_KEY = "fs.s3.buffer.dir";
  static final String YARN_DATA_DIR_KEY = "yarn.nodemanager.local-dirs";

  static final List<ConfigEntry> directoryConfigs = new ArrayList<ConfigEntry>();
  static {
    // Each entry's tag selects its site file through getHadoopConfigFileNameFromTag, e.g. hdfs
    // goes to hdfs-site.xml and core to core-site.xml.
    directoryConfigs.add(new ConfigEntry(NAMENODE_DIR_KEY, NAMENODE_DIR,
            HadoopConfigName.hdfs));
    directoryConfigs.add(new ConfigEntry(HDFS_DATA_DIR_KEY, HDFS_DATA_DIR,
            HadoopConfigName.hdfs));
    directoryConfigs.add(new ConfigEntry(MAPRED_DATA_DIR_KEY, MAPRED_DATA_DIR,
            HadoopConfigName.mapred));
    directoryConfigs.add(new ConfigEntry(S3_BUFFER_DIR_KEY, S3_BUFFER_DIR,
            HadoopConfigName.core));
    directoryConfigs.add(new ConfigEntry(YARN_DATA_DIR_KEY, YARN_DATA_DIR,
            HadoopConfigName.yarn));

    directoryConfigs.add(new ConfigEntry(HADOOP_TMP_DIR_KEY, HADOOP_TMP_DIR,
            HadoopConfigName.core));
  }

  /**
   * Files for the local Hadoop configuration directory
   */
  public static class HadoopConfFiles {
    // Directories
    public final String confDir;
    public final File hadoopConfigDir;
    // Configuration Files
    public final File hadoopDefaultConfigFile;
    public final File hadoopEnvFile;
    public final File mapredEnvFile;
    public final File yarnEnvFile;
    public final File yarnNodesExcludeFile;
    public final File dfsHostsExcludeFile;

    /**
     * Only builds File paths under the given directory; nothing is created or checked on disk, so
     * the directory need not exist yet.
     */
    public HadoopConfFiles(String hadoopConfDir) {
      confDir = hadoopConfDir;
      hadoopConfigDir = new File(hadoopConfDir);
      hadoopDefaultConfigFile = new File(hadoopConfigDir, "hadoop-default.xml");
      hadoopEnvFile = new File(hadoopConfigDir, "hadoop-env.sh");
      mapredEnvFile = new File(hadoopConfigDir, "mapred-env.sh");
      yarnEnvFile = new File(hadoopConfigDir, "yarn-env.sh");
      yarnNodesExcludeFile = new File(hadoopConfigDir, "yarn.nodes.exclude");
      dfsHostsExcludeFile = new File(hadoopConfigDir, "dfs.hosts.exclude");
    }
  }

  // Value of hadoop user environment properties
  static final Set<String> YARN_ENV_KEYS = Sets.newHashSet(
          "YARN_RESOURCEMANAGER_HEAPSIZE",
          "YARN_NODEMANAGER_HEAPSIZE",
          "YARN_PROXYSERVER_HEAPSIZE");
  /**
   * Keys in YARN_ENV_KEYS go to yarn-env.sh, keys here go to mapred-env.sh, and every other key
   * goes to hadoop-env.sh (see writeHadoopEnvFiles).
   */
  static final Set<String> MAPRED_ENV_KEYS = Sets.newHashSet("HADOOP_JOB_HISTORYSERVER_HEAPSIZE");

  /**
   * Rewrites in place the value of each directory key present in config, so the same ConfigEntry
   * objects later written to site files carry the pruned list. Example: "/mnt/hdfs,/mnt1/hdfs"
   * with no /mnt1 becomes "/mnt/hdfs". If no item is valid the value becomes an empty string
   * rather than being removed. Items are not trimmed, so a space after a comma makes that item
   * fail the absolute-path check.
   */
  static void makeAndValidateDirs(Map<String, ConfigEntry> config) throws IOException {
    for (String dirKey : DIRECTORY_KEYS) {
      ConfigEntry dirListEntry = config.get(dirKey);
      if (dirListEntry != null) {
        List<String> dirList = Arrays.asList(dirListEntry.getValue().split(","));
        List<String> validDirectories = getValidDirs(dirList);
        dirListEntry.setValue(Joiner.on(",").join(validDirectories));
      }
    }

    // Created on every call regardless of config; createDir does nothing when it already exists.
    createDir("/mnt/var/log/apps");

  }

  /**
   * Return the valid local directories in dirList.
   *
   * A valid directory is a local directory listed under a valid mount. Valid mounts are detected by checking if the directory exists under / .
   *
   * In addition, the local directory is created if it does not exist.
   */
  static List<String> getValidDirs(List<String> dirList) throws IOException {
    ArrayList<String> validDirectories = new ArrayList<String>();
    for (String dirName : dirList) {

      // Check if the mount point exists
      String[] path = dirName.split("/"); // for an absolute path the first element is a zero-len string.
      // Example: "/mnt/hdfs" splits to ["", "mnt", "hdfs"]; the empty first part marks it
      // absolute, and /mnt must already be a directory. A relative "mnt/hdfs" or a bare "/", which
      // splits into fewer than two parts, is dropped.
      if (path.length >= 2
              && path[0].length() == 0
              && new File("/" + path[1]).isDirectory()) {

        // Only the first component is checked; deeper missing directories are created here, and an
        // IOException from creation stops the whole validation.
        createDir(dirName);
        validDirectories.add(dirName);
      }
    }
    return validDirectories;
  }

  /**
   * Keeps the paths that already exist as directories, in input order; unlike getValidDirs it
   * creates nothing and accepts relative paths, which resolve against the working directory.
   */
  static List<String> getValidMountDirs(List<String> mountDirs) {
    List<String> validMountDirs = new ArrayList<String>();

    for (String mountDir : mountDirs) {
      if (new File(mountDir).isDirectory()) {
        validMountDirs.add(mountDir);
      }
    }
    return validMountDirs;
  }

  /**
   * Create a directory from the given path.
   *
   * @param dirName absolute path
   * @throws java.io.IOException
   */
  static void createDir(String dirName) throws IOException {
    Path path = Paths.get(dirName);
    // Any existing path is skipped, including a regular file at that path, which is then left as
    // it is.
    if (!Files.exists(path)) {
      // Missing parent directories are created as well.
      Path created = Files.createDirectories(path, PosixFilePermissions.asFileAttribute(PERMS_755));
      log.info("mkdir {} and create {}", dirName, (created == null) ? "" : created.toString());
    }
  }

  /**
   * Groups entries by target file name. Entries within each file follow the config map's iteration
   * order, which for the HashMap built in setup and update is unspecified, so the order of
   * properties in each written file is not fixed.
   */
  static Multimap<String, ConfigEntry> partitionHadoopConfigEntries(Map<String, ConfigEntry> config) {
    Multimap<String, ConfigEntry> multimap = ArrayListMultimap.create();

    // partition by tag
    for (Entry<String, ConfigEntry> row : config.entrySet()) {
      String fileName = getHadoopConfigFileNameFromTag(row.getValue().getTag());
      multimap.put(fileName, row.getValue());
    }

    return multimap;
  }

  /**
   * Example: tag site maps to hadoop-site.xml, tag hdfs to hdfs-site.xml; the prefix is the enum
   * constant's toString.
   */
  static String getHadoopConfigFileNameFromTag(HadoopConfigName tag) {
    if (tag == HadoopConfigName.site) {
      return "hadoop-site.xml";
    }
    return tag.toString() + "-site.xml";
  }

  /**
   * Swaps the shared confFiles only when the path differs, so repeated calls with the same
   * directory keep the existing instance.
   */
  static void initializeHadoopConfDir(String hadoopConfDir) throws IOException {
    if (!confFiles.confDir.equals(hadoopConfDir)) {
      log.info("hadoopConfDir {}", hadoopConfDir);
      confFiles = new HadoopConfFiles(hadoopConfDir);
    }
  }

  /**
   * Each file name gets one write that replaces the whole file, so a property absent from config
   * disappears from its site file; files for tags with no entries are left untouched. The metrics
   * list runs afterwards, so getHadoopConfiguration reads the freshly written site files.
   */
  static void writeHadoopConfigFiles(ExtraInstanceData extraInstanceData,
          Map<String, ConfigEntry> config) throws IOException {

    Multimap<String, ConfigEntry> paritionedConfig = partitionHadoopConfigEntries(config);
    for (String fileName : paritionedConfig.keySet()) {
      writeSiteConfigFileFromList(paritionedConfig.get(fileName), fileName);
    }

    // Write Metrics list
    writeDefaultMetricsList(extraInstanceData);
  }

  /**
   * rewrite hadoop site config files from the given config entries
   *
   * @param config
   * @throws IOException
   */
  static void rewriteHadoopConfigFiles(Map<String, ConfigEntry> config) throws IOException {
    // Same per-file overwrite as writeHadoopConfigFiles, without the metrics list.
    Multimap<String, ConfigEntry> paritionedConfig = partitionHadoopConfigEntries(config);
    for (String fileName : paritionedConfig.keySet()) {
      writeSiteConfigFileFromList(paritionedConfig.get(fileName), fileName);
    }
  }

  /**
   * Reads hadoop.metrics.defaultFile and hadoop.metrics.list from the merged configuration and
   * writes a file only when both are set, replacing it with one name per line. Example: list "a,b"
   * gives "a\nb\n"; an empty list value gives a single blank line.
   */
  static void writeDefaultMetricsList(ExtraInstanceData extraInstanceData) throws IOException {
    Configuration conf = getHadoopConfiguration(extraInstanceData);
    String defaultMetricsFileName = conf.get("hadoop.metrics.defaultFile");
    String defaultMetricsList = conf.get("hadoop.metrics.list");

    if (defaultMetricsFileName != null && defaultMetricsList != null) {

      BufferedWriter writer = com.google.common.io.Files.newWriter(new File(defaultMetricsFileName), Charsets.UTF_8);
      try {
        // write each metric name to file
        String[] metricName = defaultMetricsList.split(",");
        for (int i = 0; i < metricName.length; i++) {
          writer.write(metricName[i] + "\n");
        }

        log.info("Created default metrics list: " + defaultMetricsFileName);
      } finally {
        // Closed in finally so a failed write still releases the file.
        writer.close();
      }
    }
  }

  /**
   * get Hadoop configuration from the default configuration and the site configuration files
   *
   * @return configuration
   */
  static Configuration getHadoopConfiguration(ExtraInstanceData extraInstanceData) {
    // Any failure here, such as a bad URL, reaches callers as an unchecked RuntimeException rather
    // than an IOException.
    try {
      Configuration conf = new Configuration();
      // Hadoop 2 defaults come from core-default.xml on the context class loader and are skipped
      // if it is absent; otherwise hadoop-default.xml from confFiles is added.
      if (extraInstanceData.isHadoopTwo()) {
        // Hadoop 2 comes with default XML files in its jar files already.
        final URL defaultResource = Thread.currentThread().getContextClassLoader().getResource("core-default.xml");
        if (defaultResource != null) {
          conf.addResource(defaultResource);
        }
      } else {
        conf.addResource(confFiles.hadoopDefaultConfigFile.toURI().toURL());
      }

      // Site files are added after the defaults; in Hadoop's Configuration, later resources
      // override earlier ones for the same non-final key.
      addHadoopSiteConfiguration(conf);
      return conf;
    } catch (Exception e) {
      throw new RuntimeException("Error creating Configuration.", e);
    }
  }

  private static void addHadoopSiteConfiguration(Configuration conf) throws Exception {
    // Checks one file per HadoopConfigName tag in the confFiles directory and adds those that
    // exist, in enum order.
    for (HadoopConfigName configName : HadoopConfigName.values()) {
      File hadoopSiteConfig = new File(confFiles.hadoopConfigDir, getHadoopConfigFileNameFromTag(configName));
      if (hadoopSiteConfig.exists()) {
        conf.addResource(hadoopSiteConfig.toURI().toURL());
      }
    }
  }

  /**
   * Overwrites the file with a hand-built configuration document, one property per line, writing
   * keys and values exactly as given.
   */
  private static void writeSiteConfigFileFromList(Collection<ConfigEntry> configs, String fileName)
          throws IOException {
    // Reads confFiles at write time, so the target directory follows the latest
    // initializeHadoopConfDir call.
    BufferedWriter writer = com.google.common.io.Files.newWriter(new File(confFiles.hadoopConfigDir, fileName), Charsets.UTF_8);
    try {
      writer.write("<?xml version=\"1.0\"?>\n");
      writer.write("<?xml-stylesheet type=\"text/xsl\" href=\"configuration.xsl\"?>\n");
      writer.write("<configuration>\n");
      for (ConfigEntry entry : configs) {

        writer.write("  <property>");
        writer.write("<name>");
        writer.write(entry.getKey());
        writer.write("</name>");
        writer.write("<value>");
        writer.write(entry.getValue());
        writer.write("</value>");
        writer.write("</property>\n");
      }
      writer.write("</configuration>\n");
    } finally {
      writer.close();
    }
  }

  /**
   * Returns at once when hadoopEnv is null. Otherwise it splits the keys into yarn, mapred and
   * general maps and passes all three on, even when some maps are empty.
   */
  static void writeHadoopEnvFiles(ExtraInstanceData extraInstanceData) throws IOException {
    // Write hadoop env file
    Map<String, String> hadoopEnvs = extraInstanceData.hadoopEnv;
    if (hadoopEnvs == null) {
      return;
    }

    // Separate MapReduce job history server and YARN service environments
    Map<String, String> yarnEnv = Maps.newHashMap();
    Map<String, String> mapredEnv = Maps.newHashMap();
    Map<String, String> hadoopEnv = Maps.newHashMap();
    for (String key : hadoopEnvs.keySet()) {
      if (YARN_ENV_KEYS.contains(key)) {
        yarnEnv.put(key, hadoopEnvs.get(key));
      } else if (MAPRED_ENV_KEYS.contains(key)) {
        mapredEnv.put(key, hadoopEnvs.get(key));
      } else {
        hadoopEnv.put(key, hadoopEnvs.get(key));
      }
    }

    // An empty map does not overwrite its file: writeHadoopEnvFile then only appends the user-env
    // hook under Hadoop 2, or leaves the file alone under Hadoop 1.
    writeHadoopEnvFile(extraInstanceData, confFiles.hadoopEnvFile, hadoopEnv);
    writeHadoopEnvFile(extraInstanceData, confFiles.yarnEnvFile, yarnEnv);
    writeHadoopEnvFile(extraInstanceData, confFiles.mapredEnvFile, mapredEnv);
  }

  /**
   * Write a file listing hadoop environment variables as lines of the form:
   *
   * export KEY="VALUE"
   *
   * If there are no environment variables and Hadoop 2 is used, the user environment hook is appended to the file instead.
   *
   * @param envFile hadoop environment file.
   * @param hadoopEnv environment variables.
   * @throws IOException if unable to write.
   */
  static void writeHadoopEnvFile(ExtraInstanceData extraInstanceData, File envFile, Map<String, String> hadoopEnv) throws IOException {
    // For an empty or null map under Hadoop 2, the hook is appended to whatever file exists,
    // creating it if absent; every such call appends another copy.
    if (hadoopEnv == null || hadoopEnv.isEmpty()) {
      if (extraInstanceData.isHadoopTwo()) {
        appendUserEnv(envFile);
      }
      return;
    }

    // A non-empty map truncates the file; OutputStreamWriter without a charset uses the platform
    // default.
    FileOutputStream output = new FileOutputStream(envFile);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
    try {
      writer.write("#!/bin/bash\n\n");

      // Exports follow HashMap iteration order, which varies. The hook is written after all of
      // them, so values exported by hadoop-user-env.sh take effect over these.
      for (Entry<String, String> param : hadoopEnv.entrySet()) {
        writer.write("export ");
        writer.write(param.getKey());
        writer.write("=\"");
        writer.write(param.getValue());
        writer.write("\"\n");
      }

      // Override local configuration with a shared one, if it exists
      writer.write("if [ -e /home/hadoop/conf/hadoop-user-env.sh ] ; then\n");
      writer.write("  . /home/hadoop/conf/hadoop-user-env.sh\n");
      writer.write("fi\n");

    } finally {
      // Closing the writer also closes the wrapped stream, so the second close does nothing
      // further.
      writer.close();
      output.close();
    }
  }

  /**
   * Append to a file a hook that loads the shared user environment file, if it exists.
   *
   * @param file file to append environment path.
   * @throws IOException if unable to write.
   */
  private static void appendUserEnv(File file) throws IOException {
    // true opens in append mode, creating the file if missing; the leading newline separates the
    // hook from existing content.
    FileOutputStream output = new FileOutputStream(file, true);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
    try {
      writer.write("\n");
      // Override local configuration with a shared one, if it exists
      writer.write("if [ -e /home/hadoop/conf/hadoop-user-env.sh ] ; then\n");
      writer.write("  . /home/hadoop/conf/hadoop-user-env.sh\n");
      writer.write("fi\n");
    } finally {
      writer.close();
      output.close();
    }
  }

  /**
   * Update capacity scheduler configuration with reasonable value for node-locality-delay.
   */
  static void updateCapacitySchedulerConfiguration(ExtraInstanceData extraInstanceData, File confDir) {
    File capacitySchedulerConf = new File(confDir, "capacity-scheduler.xml");
    // Does nothing unless capacity-scheduler.xml already exists in confDir.
    if (capacitySchedulerConf.exists()) {

      // The delay is the number of core nodes, or -1 when there are no core nodes.
      int nodeLocalityDelay = -1;
      // Example: instanceCount 5 with CORE groups of 2 and 2 instances gives a delay of 4. A
      // one-instance cluster, null instanceGroups or no CORE groups keeps -1, and groups under
      // other keys are never counted.
      if (extraInstanceData.instanceCount > 1
              && extraInstanceData.instanceGroups != null) {

        List<InstanceGroupInfo> coreGroups = extraInstanceData.instanceGroups.get("CORE");
        if (coreGroups != null
                && coreGroups.size() > 0) {

          // sum #nodes in core nodes group
          nodeLocalityDelay = 0;
          for (InstanceGroupInfo group : coreGroups) {
            nodeLocalityDelay += group.instanceCount;
          }
        }
      }

      Map<String, String> capacitySchedulerConfUpdates = Maps.newHashMap();
      capacitySchedulerConfUpdates.put("yarn.scheduler.capacity.node-locality-delay", String.valueOf(nodeLocalityDelay));
      HadoopConfigXmlUtils.updateHadoopConfigFile(capacitySchedulerConf, capacitySchedulerConfUpdates, true);
    }
  }

  @Override
  public void setup(Context context, ApplicationsAllocation allocation,
          InstanceGroupConfiguration instanceGroupConfiguration) throws IOException {

    // Point to the directory for Hadoop configuration files
    initializeHadoopConfDir(HADOOP_CONF_DIR_LEGACY);

    Map<String, ConfigEntry> config = new HashMap<String, ConfigEntry>();
    // A key that appears twice keeps the last value, since config is keyed by property name.
    for (HadoopConfigEntry entry : instanceGroupConfiguration.getSiteConfigList()) {
      config.put(entry.getKey(), new ConfigEntry(entry.getKey(), entry.getValue(), entry.getFileTag()));
    }
    ExtraInstanceData extraInstanceData = context.getExtraInstanceData();

    log.info("Make and validate directories");
    makeAndValidateDirs(config);

    log.info("Writing hadoop configuration files");
    writeHadoopConfigFiles(extraInstanceData, config);

    log.info("Writing hadoop environment files");
    writeHadoopEnvFiles(extraInstanceData);

    log.info("Writing capacity scheduler configuration file");
    // Uses the directory just set by initializeHadoopConfDir at the start of setup.
    updateCapacitySchedulerConfiguration(extraInstanceData, confFiles.hadoopConfigDir);
    log.info("Finished initialization");

  }

  /**
   * Does not reset confFiles, so files go to whichever directory was last set, the legacy one by
   * default; env, metrics and capacity scheduler files are not touched.
   */
  @Override
  public void update(Context context, ApplicationsAllocation allocation, InstanceGroupConfiguration instanceGroupConfiguration)
          throws IOException {
    Map<String, ConfigEntry> config = new HashMap<String, ConfigEntry>();
    for (HadoopConfigEntry entry : instanceGroupConfiguration.getSiteConfigList()) {
      config.put(entry.getKey(), new ConfigEntry(entry.getKey(), entry.getValue(), entry.getFileTag()));
    }

    log.info("Make and validate directories");
    makeAndValidateDirs(config);

    log.info("Rewriting hadoop configuration files");
    rewriteHadoopConfigFiles(config);

    log.info("Finished update Hadoop Configuration files");
  }
}
