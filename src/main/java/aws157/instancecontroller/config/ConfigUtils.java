/*
 * Maps a Hadoop config enum name to a classification by lower-casing it and appending -site.
 */
package aws157.instancecontroller.config;

import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName;

public class ConfigUtils {
  public static String hadoopConfigNameToClassification(HadoopConfigName hadoopConfigName) {
    return hadoopConfigName.name().toLowerCase() + "-site";
  }
}
