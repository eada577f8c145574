/*
 * Each constant pairs an application type name with a BigTop Hadoop component name, and
 * fromComponentName does the reverse lookup. The lookup walks all constants and ignores case, so
 * "HADOOP-HDFS-DATANODE" gives DataNode. An unknown or null name returns null, so callers must
 * check.
 */
package aws157.instancecontroller.distribution.bigtop;

import aws157.instancecontroller.distribution.traditional.app.ApplicationType;

/**
 * Defines app+component tuples for the BigTop Hadoop components.
 */
public enum BigtopHadoopComponentType {
    NameNode {
        public String getAppName() {
            // App names come from ApplicationType constant names, so HDFS is shared by NameNode
            // and DataNode and the mapping is many-to-one.
            return ApplicationType.HDFS.name();
        }

        public String getComponentName() {
            return "hadoop-hdfs-namenode";
        }
    },
    DataNode {
        public String getAppName() {
            return ApplicationType.HDFS.name();
        }

        public String getComponentName() {
            return "hadoop-hdfs-datanode";
        }
    },
    ResourceManager {
        public String getAppName() {
            return ApplicationType.YARN.name();
        }

        public String getComponentName() {
            return "hadoop-yarn-resourcemanager";
        }
    },
    NodeManager {
        public String getAppName() {
            return ApplicationType.YARN.name();
        }

        public String getComponentName() {
            return "hadoop-yarn-nodemanager";
        }
    },
    JobHistoryServer {
        public String getAppName() {
            return ApplicationType.MapReduce.name();
        }

        public String getComponentName() {
            return "hadoop-mapred-historyserver";
        }
    };

    /**
     * Every constant must override both abstract methods.
     */
    public abstract String getAppName();

    public abstract String getComponentName();

    public static BigtopHadoopComponentType fromComponentName(String components) {
        for (BigtopHadoopComponentType types : values()) {
            if (types.getComponentName().equalsIgnoreCase(components))
                return types;
        }

        return null;
    }
}
