package aws157.instancecontroller.distribution.traditional.app.hadoop;

/**
 * Enum class for holding Hadoop configuration classifiers.
 * 
 * 
 */
public enum HadoopClassifier {
  /**
   * Corresponding to "core-site.xml";
   */
  core,

  /**
   * Corresponding to "hdfs-site.xml";
   */
  hdfs,
  /**
   * Corresponding to "yarn-site.xml";
   */
  yarn,

  /**
   * Corresponding to "mapred-site.xml";
   */
  mapred;
}
