package aws157.instancecontroller.common;

import aws157.instancecontroller.client.ExtraInstanceData;

import java.io.File;

/**
 * Name and install directory of a Hadoop version. The name comes from the enum constant, e.g.
 * HADOOP_0_20_205 gives "0.20.205", as used in jar names such as hadoop-core-0.20.205.jar.
 */
public class HadoopVersionInfo {
  /**
   * Each version is unpacked under hadoop home in the directory its release archive creates,
   * e.g. /home/hadoop/hadoop-2.4.0.
   */
  private static final File HADOOP_HOME = new File("/home/hadoop");

  private final String versionName;

  private HadoopVersionInfo(String versionName) {
    this.versionName = versionName;
  }

  public static HadoopVersionInfo getHadoopVersionInfo(ExtraInstanceData.HadoopVersion hadoopVersion) {
    return new HadoopVersionInfo(hadoopVersion.name().substring("HADOOP_".length()).replace('_', '.'));
  }

  /**
   * True for major version 2 or later. Like ExtraInstanceData.isHadoopTwo, a missing version counts
   * as Hadoop 2.
   */
  public static boolean isHadoopTwo(ExtraInstanceData.HadoopVersion hadoopVersion) {
    if (hadoopVersion == null) {
      return true;
    }
    String major = getHadoopVersionInfo(hadoopVersion).getVersionName().split("\\.")[0];
    return Integer.parseInt(major) >= 2;
  }

  /**
   * The directory holding this version's files and its share/hadoop directory.
   */
  public File getVersionDiectory() {
    return new File(HADOOP_HOME, "hadoop-" + versionName);
  }

  public String getVersionName() {
    return versionName;
  }
}
