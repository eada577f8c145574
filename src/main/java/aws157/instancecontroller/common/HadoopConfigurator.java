package aws157.instancecontroller.common;

import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.common.model.InstanceGroupConfigurationEntity;
import aws157.instancecontroller.config.ConfigGroup;
import aws157.instancecontroller.config.ConfigSet;
import aws157.instancecontroller.config.ConfigUtils;
import aws157.instancecontroller.config.Property;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.HibernateConnector.WorkUnit;
import aws157.instancecontroller.util.ProcessRunner;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods used for configuring Hadoop before starting the Hadoop
 * daemons. Should only be accessed by the InstanceController main
 * thread.
 */
public class HadoopConfigurator {

  private static Logger log = LoggerFactory.getLogger(HadoopConfigurator.class);
  /**
   * The trailing slash lets plain concatenation build "/home/hadoop/conf/".
   */
  public static final String hadoopRootDir = "/home/hadoop/";
  public static final String HADOOP_CONF_DIR_LEGACY = hadoopRootDir + "conf/";
  public static final String HADOOP_CONF_DIR_BIGTOP = "/etc/hadoop/conf/";

  private static final File BASE_DIR = new File("/emr/instance-controller/lib");

  /**
   * Chosen once at class load: the Bigtop dir if it exists, else the legacy dir.
   * initializeHadoopConfDir can replace it later.
   */
  public static HadoopConfFiles confFiles = new HadoopConfFiles(
      new File(HADOOP_CONF_DIR_BIGTOP).exists() ?
          HADOOP_CONF_DIR_BIGTOP : HADOOP_CONF_DIR_LEGACY);

  public static String IC_USER = "hadoop";

  public static final String RM_NODES_EXCLUDE = "yarn.resourcemanager.nodes.exclude-path";
  public static final String DFS_HOSTS_EXCLUDE = "dfs.hosts.exclude";
  public static final Set<PosixFilePermission> PERMS_755 = EnumSet.of(
      PosixFilePermission.OWNER_READ,
      PosixFilePermission.OWNER_WRITE,
      PosixFilePermission.OWNER_EXECUTE,
      PosixFilePermission.GROUP_READ,
      PosixFilePermission.GROUP_EXECUTE,
      PosixFilePermission.OTHERS_READ,
      PosixFilePermission.OTHERS_EXECUTE);
  static final String DFS_DATA_DIR_KEY = "dfs.data.dir";
  /**
   * These fields are compile-time String constants and are inlined, so the forward references are
   * not null during static initialization. Each key's value is a comma-separated list filtered by
   * makeAndValidateDirs.
   */
  static final String [] DIRECTORY_KEYS = {
      DFS_DATA_DIR_KEY,
      HadoopConfigurator.MAPRED_DATA_DIR_KEY,
      HadoopConfigurator.HADOOP_TMP_DIR_KEY,
      HadoopConfigurator.NAMENODE_DIR_KEY,
      HadoopConfigurator.S3_BUFFER_DIR_KEY,
      HadoopConfigurator.YARN_DATA_DIR_KEY
  };

  /**
   * Candidate mount points, in priority order. Only those that are actually mounts are used.
   */
  public static final List<String> MOUNT_DIRS = Arrays.asList("/mnt", "/mnt1", "/mnt2",
      "/mnt3", "/mnt4", "/mnt5", "/mnt6", "/mnt7", "/mnt8", "/mnt9", "/mnt10", "/mnt11",
      "/mnt12", "/mnt13", "/mnt14", "/mnt15", "/mnt16", "/mnt17", "/mnt18", "/mnt19",
      "/mnt20", "/mnt21", "/mnt22", "/mnt23", "/mnt24", "/mnt25", "/mnt26");

  static final String NAMENODE_DIR = "namenode";
  static final String HDFS_DATA_DIR = "hdfs";
  static final String MAPRED_DATA_DIR = "mapred";
  static final String YARN_DATA_DIR = "yarn";
  /**
   * ${user.name} is left in place for Hadoop's Configuration to expand when the value is read.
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
    // note: DIRECTORY_KEYS is a subset of directoryConfigs keys
    directoryConfigs.add(new ConfigEntry(NAMENODE_DIR_KEY, NAMENODE_DIR,
        HadoopConfigName.hdfs));
    directoryConfigs.add(new ConfigEntry(DFS_DATA_DIR_KEY, HDFS_DATA_DIR,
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

  static EmrDiskMounts emrDiskMounts = new EmrDiskMounts();

  static final Set<String> YARN_ENV_KEYS = Sets.newHashSet(
      "YARN_RESOURCEMANAGER_HEAPSIZE",
      "YARN_NODEMANAGER_HEAPSIZE",
      "YARN_PROXYSERVER_HEAPSIZE");

  static final Set<String> MAPRED_ENV_KEYS = Sets.newHashSet(
      "HADOOP_JOB_HISTORYSERVER_HEAPSIZE");

  /**
   * Key-value pairs to be set in hadoop config file
   */
  public static class ConfigEntry extends aws157.instancecontroller.distribution.traditional.common.ConfigEntry {
    public ConfigEntry(String key, String value, HadoopConfigName tag) {
      super(key, value, tag);
    }
  }

  /**
   * Contains paths to various Hadoop files.
   */
  public static class HadoopConfFiles {
    public final String confDir;
    public final File hadoopConfigDir;
    public final File hadoopDefaultConfigFile;
    public final File hadoopEnvFile;
    public final File mapredEnvFile;
    public final File yarnEnvFile;
    public final File yarnNodesExcludeFile;
    public final File dfsHostsExcludeFile;

    public HadoopConfFiles(String hadoopConfDir) {
      this.confDir = hadoopConfDir;

      hadoopConfigDir = new File(hadoopConfDir);

      hadoopDefaultConfigFile = new File(hadoopConfigDir, "hadoop-default.xml");
      hadoopEnvFile = new File(hadoopConfigDir, "hadoop-env.sh");
      mapredEnvFile = new File(hadoopConfigDir, "mapred-env.sh");
      yarnEnvFile = new File(hadoopConfigDir, "yarn-env.sh");
      // Exclude files live under BASE_DIR whatever conf dir is in use.
      yarnNodesExcludeFile = new File(BASE_DIR, "yarn.nodes.exclude");
      dfsHostsExcludeFile = new File(BASE_DIR, "dfs.hosts.exclude");
    }
  }

  /**
   * If the hadoop conf dir is not owned by user hadoop, grants that user
   * ACL access to it so it can be read.
   */
  public static void ensureAccessToConfDir(String confDir) throws IOException {
    if (new File(confDir).exists()) {
      Path path = Paths.get(confDir);
      // if not owned by hadoop
      if (!Files.getOwner(path).getName().equals(IC_USER)) {
        // skipped on desktop
        if (!EmrDiskMounts.isDesktop()) {
          // The ACL names hadoop literally, not IC_USER. -R covers only entries that exist now.
          String setcmd = "sudo setfacl -R -m user:hadoop:rwx " + confDir;
          ProcessRunner.execSimpleCmd(setcmd);
          log.info("Granted {} access to {}", IC_USER, confDir);
        } else {
          log.info("Skip grant {} access to {}", IC_USER, confDir);
        }
      }
    } else {
      log.info("hadoopConfDir {} does not exist", confDir);
    }
  }

  /**
   * Switches the Hadoop config file paths to the given conf dir.
   */
  public static void initializeHadoopConfDir(String hadoopConfDir) throws IOException {
    // Exact string compare, so "/etc/hadoop/conf" and "/etc/hadoop/conf/" count as different dirs
    // and trigger a rebuild.
    if (!confFiles.confDir.equals(hadoopConfDir)) {
      log.info("hadoopConfDir {}", hadoopConfDir);
      confFiles = new HadoopConfFiles(hadoopConfDir);
    }
  }

  /**
   * Given tag name (e.g. hdfs, core, hadoop etc.), return the corresponding
   * config filename.
   */
  public static String getHadoopConfigFileNameFromTag(HadoopConfigName tag) {
    // The site tag maps to hadoop-site.xml; any other tag t maps to "t-site.xml", e.g. hdfs gives
    // hdfs-site.xml.
    if (tag == HadoopConfigName.site) {
      return "hadoop-site.xml";
    }
    else {
      return tag.toString() + "-site.xml";
    }
  }

  /**
   * Perform a format of the dfs namenode if the dfs version file
   * does not exist.
   *
   * @param extraInstanceData the ExtraInstanceData
   * @param connector the HadoopConnector, so we can call formatNameNode()
   */
  public static void formatMasterDfs(ExtraInstanceData extraInstanceData,
      HadoopConnector connector) throws IOException {

    // Get the dfs data dir
    String dfsDataDirList[] =
        getHadoopConfiguration(extraInstanceData).get(DFS_DATA_DIR_KEY).split(",");

    // Check to see if we already have a dfs version file
    File firstDfsDataDir = new File(dfsDataDirList[0]);
    // java.io.File treats a child starting with "/" as relative, so this is <first data
    // dir>/current/VERSION.
    File firstDfsVersionFile = new File(firstDfsDataDir, "/current/VERSION");

    if (!firstDfsVersionFile.exists()) {
      log.info("Formatting DFS because dfsVersionFile '"
        + firstDfsVersionFile + "' doesn't exist");

      log.info("DFS data dir is '" + firstDfsDataDir + "'");

      // Delete all the dfs data dirs and recreate them
      for (String dfsDataDirString : dfsDataDirList) {
        File dfsDataDir = new File(dfsDataDirString);
        // deleteQuietly ignores failures. mkdir makes only the last level, so the parent must
        // already exist; the result is only logged.
        FileUtils.deleteQuietly(dfsDataDir);

        boolean created = dfsDataDir.mkdir();
        log.info("mkdir {} {}", dfsDataDirString, created);

        // set permission
        chmodDfsDir(dfsDataDirString);
      }
      // And format
      connector.formatNameNode();
    }

    // If dfsVersionFile exists, then there's nothing to do.
    else {
      log.info("Not formatting DFS because DFS version file '"
        + firstDfsVersionFile + "' already exists");
    }
  }

  /**
   * Runs chmod 755 on a newly made DFS dir and waits for it, so formatting starts only after it.
   * Its exit code is not checked.
   */
  public static void chmodDfsDir(String dir) throws IOException {
    Process chmod = Runtime.getRuntime().exec(new String[] {"chmod", "755", dir});
    try {
      chmod.waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while setting permission on " + dir, e);
    } finally {
      chmod.getInputStream().close();
      chmod.getErrorStream().close();
      chmod.getOutputStream().close();
    }
  }

  /**
   * Returns a Configuration with stock Hadoop keys.
   */
  public static Configuration getHadoopConfiguration(ExtraInstanceData extraInstanceData) {
    try {
      Configuration conf = new Configuration();
      // Hadoop 2 takes core-default.xml from the classpath and skips it silently if absent. Older
      // versions use hadoop-default.xml in the conf dir.
      if (extraInstanceData.isHadoopTwo()) {
        URL defaultResource =
            Thread.currentThread().getContextClassLoader().getResource("core-default.xml");
        if (defaultResource != null) {
          conf.addResource(defaultResource);
        }
      } else {
        conf.addResource(confFiles.hadoopDefaultConfigFile.toURI().toURL());
      }

      // Resources added later override earlier ones for non-final keys, so site files win over
      // defaults.
      addHadoopSiteConfiguration(conf);

      return conf;
    } catch (Exception e) {
      throw new RuntimeException("Error creating Configuration.", e);
    }
  }

  /**
   * Add the contents of all the *-site.xml files to the given configuration,
   * if they exist.
   */
  private static void addHadoopSiteConfiguration(Configuration conf) throws Exception {
    // Enum order sets precedence among site files: a later tag's file overrides an earlier one.
    // Missing files are skipped.
    for (HadoopConfigName configName : HadoopConfigName.values()) {
      File hadoopSiteConfig = new File(confFiles.hadoopConfigDir,
                                            getHadoopConfigFileNameFromTag(configName));
      if (hadoopSiteConfig.exists()) {
        conf.addResource(hadoopSiteConfig.toURI().toURL());
      }
    }
  }

  private static void enableProcess(String processFile) throws IOException {
    // The flag file holds "1" and is overwritten if present.
    FileUtils.writeStringToFile(new File(BASE_DIR, processFile), "1");
  }

  /**
   * Write the appropriate run-* process flag files to the instance
   * controller /lib directory.
   *
   * Should only be run once on startup (from the IC main thread).
   *
   * @param userData the UserData for this instance
   * @param extraInstanceData the ExtraInstanceData for the job flow
   */
  public static void writeProcessStartFiles(UserData userData,
      ExtraInstanceData extraInstanceData) {
    try {
      boolean isHadoopTwo = HadoopVersionInfo.isHadoopTwo(extraInstanceData.hadoopVersion);
      // A non-null runNameNode is taken to mean every explicit run flag is set, and they are used
      // instead of UserData.
      if (extraInstanceData.runNameNode != null) {
        // Use explicit should-run values from extraInstanceData if they're present.
        if (extraInstanceData.runNameNode) {
          enableProcess("run-hadoop-namenode");
        }
        if (extraInstanceData.runJobTracker) {
          enableProcess("run-hadoop-jobtracker");
        }
        if (extraInstanceData.runDataNode) {
          enableProcess("run-hadoop-datanode");
        }
        if (extraInstanceData.runTaskTracker) {
          enableProcess("run-hadoop-tasktracker");
        }
        // A resource manager node also gets the proxy server, MR history server and HttpFS flags.
        if (extraInstanceData.runResourceManager) {
          enableProcess("run-yarn-resourcemanager");
          enableProcess("run-yarn-proxyserver");
          enableProcess("run-mr-historyserver");
          enableProcess("run-hadoop-httpfs");
        }
        if (extraInstanceData.runNodeManager) {
          enableProcess("run-yarn-nodemanager");
        }
      } else {
        // Don't use explicit should-start values, infer from UserData.
        if (userData.isMaster) {
          enableProcess("run-hadoop-namenode");

          if (isHadoopTwo) {
            enableProcess("run-yarn-resourcemanager");
            enableProcess("run-yarn-proxyserver");
            enableProcess("run-mr-historyserver");
            enableProcess("run-hadoop-httpfs");
          } else {
            enableProcess("run-hadoop-jobtracker");
          }
        }
        if (userData.isSlave) {
          enableProcess("run-hadoop-datanode");

          if (isHadoopTwo) {
            enableProcess("run-yarn-nodemanager");
          } else {
            enableProcess("run-hadoop-tasktracker");
          }
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks all config directories and creates any suggested dirs if they don't exist.
   * Invalid mounts are filtered out.
   * @param config Map of key to ConfigEntry.
   * @throws IOException On I/O error.
   */
  public static void makeAndValidateDirs(Map<String, ConfigEntry> config)
      throws IOException {

    for (String dirKey : DIRECTORY_KEYS) {
      ConfigEntry dirListEntry = config.get(dirKey);
      if (dirListEntry != null) {
        // For example, "/mnt/hdfs,/mnt1/hdfs" with only /mnt mounted becomes "/mnt/hdfs". If none
        // survive, the value becomes the empty string.
        List<String> dirList = Arrays.asList(dirListEntry.value.split(","));
        List<String> validDirectories = getValidDirs(dirList);
        // Updates the caller's ConfigEntry in place.
        dirListEntry.value = Joiner.on(",").join(validDirectories);
      }
    }

    createDir("/mnt/var/log/apps");
  }

  /**
   * Returns dirs whose top-level directory is mounted, also makes those dirs as necessary
   *
   * @param dirList
   * @return a list of Strings
   * @throws IOException On I/O error.
   */
  public static List<String> getValidDirs(List<String> dirList) throws IOException {
    ArrayList<String> validDirectories = new ArrayList<String>();
    for (String dirName : dirList) {
      // "/mnt/xyz" splits to ["", "mnt", "xyz"]. Relative paths, "" and "/" fail the test and are
      // dropped.
      String[] path = dirName.split("/");
      // dirs like /mnt/xyz should be removed if /mnt/ is not mounted
      if (path.length >= 2 && path[0].length() == 0
          && emrDiskMounts.isMount("/" + path[1])) {
        // Kept dirs are created as a side effect before being returned.
        createDir(dirName);
        validDirectories.add(dirName);
      }
    }
    return validDirectories;
  }

  /**
   * Update the directory configs whose values are lists of directories, with
   * the names of the mount points on the instance.
   */
  public static void updateDirectoryConfigs(ConfigSet configSet,
      List<String> mountDirs) throws IOException {

    // Mounts are checked once here; existing configured values are checked per entry by
    // getValidDirs.
    List<String> validMountDirs = getValidMountDirs(mountDirs);

    for (ConfigEntry directoryConfig : directoryConfigs) {
      String classification =
          ConfigUtils.hadoopConfigNameToClassification(directoryConfig.getTag());
      String key = directoryConfig.getKey();

      if (configSet.containsKey(classification, key)) {
        // config already present, keep only the valid dirs
        ConfigGroup configGroup = configSet.getGroup(classification);
        List<String> dirs = Arrays.asList(configGroup.getValue(key).split(","));
        List<String> validDirs = getValidDirs(dirs);
        configSet.setEntry(new aws157.instancecontroller.config.ConfigEntry(
            classification, new Property(key, Joiner.on(",").join(validDirs))));
      } else {
        // config not present, prefix with path related to mount point
        String value = directoryConfig.getValue();
        if (key.equals(HADOOP_TMP_DIR_KEY)) {
          // hadoop.tmp.dir uses only the first valid mount, e.g. "/mnt/tmp/hadoop-${user.name}".
          // With no valid mount it stays the relative default.
          if (validMountDirs.size() > 0) {
            String dir = validMountDirs.get(0) + "/" + directoryConfig.value;
            value = dir;
          }
        } else {
          // dfs, mapred dirs, etc are prefixed with the list of all mount directories
          List<String> dirsList = new ArrayList<String>();
          for (String mountDir : validMountDirs) {
            // For example, mounts /mnt and /mnt1 with "hdfs" give "/mnt/hdfs,/mnt1/hdfs". With no
            // valid mounts the value is empty.
            String dir = mountDir + "/" + directoryConfig.value;
            dirsList.add(dir);
          }
          value = Joiner.on(",").join(dirsList);
        }
        configSet.setEntry(new aws157.instancecontroller.config.ConfigEntry(
            classification, new Property(key, value)));
      }
    }
  }

  /**
   * Keeps input order, so the first listed valid mount is the one used for hadoop.tmp.dir.
   */
  public static List<String> getValidMountDirs(List<String> mountDirs) {
    List<String> validMountDirs = new ArrayList<String>();
    for (String mountDir : mountDirs) {
      if (emrDiskMounts.isMount(mountDir)) {
        validMountDirs.add(mountDir);
      }
    }
    return validMountDirs;
  }

  /**
   * Creates a dir with permissions 755.
   * @param dirName Name of dir to create.
   * @throws IOException On I/O error.
   */
  public static void createDir(String dirName) throws IOException {
    Path path = Paths.get(dirName);
    // No-op if the path exists, even when it is not a directory or has other permissions.
    if (!Files.exists(path)) {
      // Requires a POSIX file system. The requested 755 may be narrowed by the process umask.
      Path created = Files.createDirectories(path,
          PosixFilePermissions.asFileAttribute(PERMS_755));
      log.info("mkdir {} and create {}", dirName,
          created == null ? "" : created.toString());
    }
  }

  static class HadoopJarSpecifications {

    static class JarSpec {                // jars of interest
      public String jarName;          // e.g. hadoop*core*.jar
      public String jarDir;           // base directory, relative to hadoop home

      JarSpec(String jarDir, String jarName) {
        this.jarName = jarName;
        this.jarDir = jarDir;
      }
    }
    // Names of the core jars that get version-less symlinks.
    // Any jar matching the following names will be symlinked:
    //
    // hadoop*(ant|core|examples|test|tools).jar
    // contrib/streaming/hadoop*streaming.jar
    private static List<JarSpec> hadoopJarSpecifications = new ArrayList<JarSpec>();

    static {
      // A null dir means the jar sits directly in hadoop home.
      add(null, "ant");
      add(null, "core");
      add(null, "examples");
      add(null, "test");
      add(null, "tools");
      add("contrib/streaming", "streaming");
    }

    private static void add(String dirName, String jarName) {
      hadoopJarSpecifications.add(new JarSpec(dirName, jarName));
    }

    public static List<JarSpec> getHadoopJarSpecifications() {
      return hadoopJarSpecifications;
    }
  }

  /**
   * Sets up symlinks for the given version of Hadoop:
   * <ol>
   * <li>Symlinks in hadoop home to everything in the Hadoop version directory and its
   * share/hadoop directory, except lib and share.</li>
   * <li>Symlinks from version-specific jar names such as hadoop-0.18.0-core.jar to
   * version-less names such as hadoop-core.jar. This is done using the
   * method <code>createVersionlessSymLinks()</code>.</li>
   * <li>A symlink in hadoop home to share/hadoop/lib.</li>
   * </ol>
   *
   * @param hadoopVersion The ExtraInstanceData hadoopVersion Hadoop version enum
   */
  public static void symlinkHadoopFiles(
      ExtraInstanceData.HadoopVersion hadoopVersion) {

    HadoopVersionInfo versionInfo = HadoopVersionInfo.getHadoopVersionInfo(hadoopVersion);

    File[] dirs = {
        versionInfo.getVersionDiectory(),
        new File(versionInfo.getVersionDiectory(), "share/hadoop")
    };

    HashSet<String> excludeDirs = Sets.newHashSet("lib", "share");
    for (File pdir : dirs) {
      for (File dir : pdir.listFiles()) {
        if (!excludeDirs.contains(dir.getName())) {
          aws157.instancecontroller.util.FileUtils.symlink(dir,
              new File(HadoopConnector.hadoopHome, dir.getName()), true, 1, true);
        }
      }
    }

    // Setup core jar version-less symlinks (e.g. hadoop-x.x.x-core.jar =>
    // hadoop-core.jar)
    createVersionlessSymLinks(HadoopConnector.hadoopHome, versionInfo);

    // handle lib as a special case
    aws157.instancecontroller.util.FileUtils.symlink(new File(dirs[1], "lib"),
        new File(HadoopConnector.hadoopHome, "lib"), true, 1, true);
  }

  /**
   * Sets up version-less symlinks in hadoop home to the jars of the current version,
   * so the Hadoop jars can be referred to without the version (e.g. "hadoop-core.jar").
   */
  public static void createVersionlessSymLinks(File hadoopHomeDir,
      HadoopVersionInfo versionInfo) {
    // Setup core jar version-less symlinks (e.g. hadoop-x.x.x-core.jar =>
    // hadoop-core.jar)
    for (HadoopJarSpecifications.JarSpec jarSpec : HadoopJarSpecifications.getHadoopJarSpecifications()) {
      File jarDir = hadoopHomeDir;
      if (jarSpec.jarDir != null) {
        jarDir = new File(hadoopHomeDir, jarSpec.jarDir);
      }
      // For example, "core" with version name V links hadoop-core-V.jar as hadoop-core.jar.
      // "streaming" does the same under contrib/streaming.
      File target = new File(jarDir,
          "hadoop-" + jarSpec.jarName + "-" + versionInfo.getVersionName() + ".jar");
      File link = new File(jarDir,
          "hadoop-" + jarSpec.jarName + ".jar");
      if (aws157.instancecontroller.util.FileUtils.exists(target)) {
        aws157.instancecontroller.util.FileUtils.symlink(target, link, true);
      } else {
        log.warn("Excluding sym link to target " + target.getAbsolutePath() +
                  " because the target does not exist");
      }
    }
  }

  /**
   * Partition config to produce a map with the Hadoop config's filename as its key
   * and the configs for that file as its values.
   */
  public static Multimap<String, ConfigEntry> partitionHadoopConfigEntries(
      Map<String, ConfigEntry> config) {
    // The map key is ignored; the entry's tag alone picks the file. Entries keep their iteration
    // order within a file.
    Multimap<String, ConfigEntry> multimap = ArrayListMultimap.create();
    for (Map.Entry<String, ConfigEntry> row : config.entrySet()) {
      String fileName = getHadoopConfigFileNameFromTag(row.getValue().tag);
      multimap.put(fileName, row.getValue());
    }

    return multimap;
  }

  /**
   * Write a hadoop config file from a list a config entries.
   * @param configs to write to a file
   * @param fileName to write the configs to
   */
  private static void writeSiteConfigFileFromList(Collection<ConfigEntry> configs,
      String fileName) throws IOException {
    // The file is replaced wholesale. Keys and values go in verbatim, so they must already be
    // valid XML text.
    BufferedWriter writer = com.google.common.io.Files.newWriter(
        new File(confFiles.hadoopConfigDir, fileName), Charsets.UTF_8);
    try {
      writer.write("<?xml version=\"1.0\"?>\n");
      writer.write("<?xml-stylesheet type=\"text/xsl\" href=\"configuration.xsl\"?>\n");
      writer.write("<configuration>\n");
      for (ConfigEntry entry : configs) {
        writer.write("  <property>");
        writer.write("<name>");
        writer.write(entry.key);
        writer.write("</name>");
        writer.write("<value>");
        writer.write(entry.value);
        writer.write("</value>");
        writer.write("</property>\n");
      }
      writer.write("</configuration>\n");
    } finally {
      writer.close();
    }
  }

  /**
   * Causes the 'conf' object to 'contains' the given config.
   *
   * This is either done by updating or adding the key/value contained in this
   * ConfigEntry 'entry' to the hadoop config file.
   *
   * @param entry to be set in the conf.
   * @returns the value set tothe key.
   */
  public static String retrieveOrAddConfigEntry(ConfigEntry entry) throws IOException {
    String filename = getHadoopConfigFileNameFromTag(entry.getTag());

    // create an empty config and add the file in question to it
    // Set loadDefaults to false since we're only interested in this file.
    Configuration conf = new Configuration(false);
    File configFile = new File(confFiles.hadoopConfigDir, filename);
    conf.addResource(configFile.toURI().toURL());

    // If we don't find the key, add it to the file.
    if (conf.get(entry.key) == null ) {
      Iterator<Map.Entry<String,String>> it = conf.iterator();
      List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
      boolean existed = false;
      boolean updated = false;
      while (it.hasNext()) {
        Map.Entry<String,String> e = it.next();
        if(e.getKey().equals(entry.key)) { // if key found, then update
          existed = true;
          if(!e.getValue().equals(entry.getValue())) {
            updated = true;
          }
          entries.add(entry);
        }
        else {         // preserve the contents of the file
          // Every other property of the file is carried over under entry's tag, so the rewrite
          // keeps the file's contents and appends the new key at the end.
          entries.add(new ConfigEntry(escapeXml(e.getKey()), escapeXml(e.getValue()),
              entry.getTag()));
        }
      }
      if(!existed) { // if key not found, then add at the end of file
        entries.add(entry);
      }
      if(!existed || updated) { // write only if new addition or value has changed
        writeSiteConfigFileFromList(entries, filename);
        log.info("{} ({},{}) in {}",
                 new Object[]{updated ? "Updated" : "Added", entry.key, entry.value, filename});
      }
    }

    // force the conf to reload to ensure it builds
    // a representation of the new config file rather
    // than storing the condition of the config file before
    // any modification by this method.
    conf.reloadConfiguration();
    return conf.get(entry.key);
  }

  private static String escapeXml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Writes the list of default metrics to a file
   * @param extraInstanceData The jobflow details
   */
  public static void writeDefaultMetricsList(ExtraInstanceData extraInstanceData)
      throws IOException {
    Configuration conf = getHadoopConfiguration(extraInstanceData);
    String defaultMetricsFileName = conf.get("hadoop.metrics.defaultFile");
    String defaultMetricsList = conf.get("hadoop.metrics.list");

    // Needs both keys. The file gets one metric name per line, and an existing file is
    // overwritten.
    if (defaultMetricsFileName != null && defaultMetricsList != null) {
      BufferedWriter writer = com.google.common.io.Files.newWriter(
          new File(defaultMetricsFileName), Charsets.UTF_8);
      try {
        String metricName[] = defaultMetricsList.split(",");
        for (int i = 0; i < metricName.length; i++) {
          writer.write(metricName[i] + "\n");
        }
        log.info("Created default metrics list: " + defaultMetricsFileName);
      } finally {
        writer.close();
      }
    }
  }

  /**
   * Write out the descriptions of the Hadoop configs contained
   * in the given configuration. This is done by associating the
   * key/value pairs in the passed hadoop config to the appropriate
   * hadoop config file using the HadoopConfigName tag, then
   * writing the contents to file.
   *
   * @param extraInstanceData The jobflow details
   * @param config describing the contents of the hadoop config
   * files.
   */
  public static void writeHadoopConfigFiles(ExtraInstanceData extraInstanceData,
      Map<String, ConfigEntry> config) throws IOException {
    Multimap<String, ConfigEntry> paritionedConfig =
        partitionHadoopConfigEntries(config);

    // Only files with at least one entry are rewritten; other site files are left as they are.
    for (String fileName : paritionedConfig.keySet()) {
      writeSiteConfigFileFromList(paritionedConfig.get(fileName), fileName);
    }

    writeDefaultMetricsList(extraInstanceData);
  }

  public static void writeHadoopEnvFiles(ExtraInstanceData extraInstanceData)
      throws IOException {
    Map<String, String> hadoopEnvs = extraInstanceData.hadoopEnv;
    // With no env map, no env file is touched, not even by the user-env append.
    if (hadoopEnvs == null) {
      return;
    }

    Map<String, String> yarnEnv = Maps.newHashMap();
    Map<String, String> mapredEnv = Maps.newHashMap();
    Map<String, String> hadoopEnv = Maps.newHashMap();

    // For example, YARN_NODEMANAGER_HEAPSIZE goes to yarn-env.sh and
    // HADOOP_JOB_HISTORYSERVER_HEAPSIZE to mapred-env.sh; every other key goes to hadoop-env.sh.
    for (String key : hadoopEnvs.keySet()) {
      if (YARN_ENV_KEYS.contains(key)) {
        yarnEnv.put(key, hadoopEnvs.get(key));
      } else if (MAPRED_ENV_KEYS.contains(key)) {
        mapredEnv.put(key, hadoopEnvs.get(key));
      } else {
        hadoopEnv.put(key, hadoopEnvs.get(key));
      }
    }

    writeHadoopEnvFile(extraInstanceData, confFiles.hadoopEnvFile, hadoopEnv);
    writeHadoopEnvFile(extraInstanceData, confFiles.yarnEnvFile, yarnEnv);
    writeHadoopEnvFile(extraInstanceData, confFiles.mapredEnvFile, mapredEnv);
  }

  public static void writeHadoopEnvFile(ExtraInstanceData extraInstanceData,
                                        File envFile,
                                        Map<String, String> hadoopEnv)
      throws IOException {
    // An empty map leaves the file's contents in place; on Hadoop 2 the user-env block is appended
    // on each call.
    if (hadoopEnv == null || hadoopEnv.isEmpty()) {
      if (extraInstanceData.isHadoopTwo()) {
        appendUserEnv(envFile);
      }
      return;
    }

    // Overwrites the file in the platform default charset. Values sit inside double quotes
    // unescaped, so they must not contain '"'.
    FileOutputStream out = new FileOutputStream(envFile);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
    try {
      writer.write("#!/bin/bash\n\n");
      for (Map.Entry<String, String> param : hadoopEnv.entrySet()) {
        writer.write("export ");
        writer.write(param.getKey());
        writer.write("=\"");
        writer.write(param.getValue());
        writer.write("\"\n");
      }

      // Sourced after the exports, so hadoop-user-env.sh can override them.
      writer.write("if [ -e /home/hadoop/conf/hadoop-user-env.sh ] ; then\n");
      writer.write("  . /home/hadoop/conf/hadoop-user-env.sh\n");
      writer.write("fi\n");
    } finally {
      writer.close();
      out.close();
    }
  }

  private static void appendUserEnv(File file) throws IOException {
    FileOutputStream out = new FileOutputStream(file, true);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
    try {
      writer.write("\n");
      writer.write("if [ -e /home/hadoop/conf/hadoop-user-env.sh ] ; then\n");
      writer.write("  . /home/hadoop/conf/hadoop-user-env.sh\n");
      writer.write("fi\n");
    } finally {
      writer.close();
      out.close();
    }
  }

  public static void updateInstanceGroupConfigTable(
      final List<InstanceGroupConfiguration> configList,
      HibernateConnector hibernateConnector) {
    // All groups are updated in a single transaction.
    hibernateConnector.performTransaction(new WorkUnit() {
      @Override
      public void run(Session session) {
        for (InstanceGroupConfiguration config : configList) {
          // uniqueResult throws if more than one row matches, so the table must hold at most one
          // row per instanceGroupId.
          InstanceGroupConfigurationEntity row = (InstanceGroupConfigurationEntity)
              session.createCriteria(InstanceGroupConfigurationEntity.class).
              add(Restrictions.eq("instanceGroupId", config.getInstanceGroupId())).
              uniqueResult();

          if (row != null) {
            // unchanged rows are kept, others are replaced
            if (row.equals(config)) {
              continue;
            }

            // Hibernate runs queued inserts before deletes at flush time, so the delete is flushed
            // first; otherwise the new row for the same instanceGroupId would be inserted while
            // the old one still exists.
            session.delete(row);
            session.flush();
          }
          session.save(new InstanceGroupConfigurationEntity(config));
        }
      }
    });
  }

  /**
   * Look up the InstanceGroupConfiguration for 'instanceGroupId' in the given list
   */
  public static InstanceGroupConfiguration getInstanceGroupConfig(List<InstanceGroupConfiguration>
      configList, String instanceGroupId) {
    // Returns the first match; an unknown id throws.
    for (InstanceGroupConfiguration config : configList) {
      if (config.getInstanceGroupId().equals(instanceGroupId)) {
        return config;
      }
    }
    throw new RuntimeException("Cannot find instanceGroupId:" + instanceGroupId +
        " in the list sent from master");
  }

  //------- testing support methods ------

  static void setEmrDiskMountsForTest(EmrDiskMounts emrDiskMounts) {
    // Replaces the mount checker used by getValidDirs and getValidMountDirs.
    HadoopConfigurator.emrDiskMounts = emrDiskMounts;
  }
}
