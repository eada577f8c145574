/*
 * Reports whether a config set puts the HBase root directory on S3 by scanning for hbase.rootdir.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.config.ConfigEntry;
import aws157.instancecontroller.config.ConfigSet;
import aws157.instancecontroller.config.Property;

public class HBaseConfigHelper {
	private static String HBASE_ROOTDIR = "hbase.rootdir";

	public static boolean isHBaseONS3Cluster(ConfigSet configSet) {

		for (ConfigEntry configEntry : configSet) {
			Property property = configEntry.getProperty();
			if (property.getKey().equals(HBASE_ROOTDIR)) {
				if (property.getValue().toLowerCase().startsWith("s3://")
						|| property.getValue().toLowerCase()
								.startsWith("s3n://")) {
					return true;
				}
			}
		}
		return false;
	}
}
