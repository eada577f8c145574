package aws157.instancecontroller.distribution.traditional.app.hadoop;

import aws157.instancecontroller.distribution.traditional.app.ApplicationType;

/**
 * Component types under each Hadoop application.
 * 
 * 
 */
public enum HadoopComponentType {

  /**
   * JournalNode in high availability mode.
   */
  JournalNode {
    // JournalNode, Zookeeper, ZKFC, NameNode and DataNode all report HDFS as their application;
    // YARN has two components and MapReduce one.
    @Override
    public String getAppName() {
      return ApplicationType.HDFS.name();
    }

    @Override
    public String getAlias() {
      return "hadoop-journalnode";
    }
  },

  /**
   * Coordination services to coordinate Hadoop cluster in high availability mode.
   */
  Zookeeper {
    @Override
    public String getAppName() {
      return ApplicationType.HDFS.name();
    }

    @Override
    public String getAlias() {
      // Aliases carry mixed prefixes (hadoop-, zookeeper-, yarn-, mr-), so none can be derived
      // from the constant name.
      return "zookeeper-quorum";
    }
  },

  /**
   * Namenode ZooKeeper Failover Controller in high availability mode.
   */
  ZKFC {
    @Override
    public String getAppName() {
      return ApplicationType.HDFS.name();
    }

    @Override
    public String getAlias() {
      return "hadoop-zkfc";
    }
  },

  /**
   * Namenode for HDFS.
   */
  NameNode {
    @Override
    public String getAppName() {
      return ApplicationType.HDFS.name();
    }

    @Override
    public String getAlias() {
      return "hadoop-namenode";
    }
  },

  /**
   * Datanode for HDFS.
   */
  DataNode {
    @Override
    public String getAppName() {
      return ApplicationType.HDFS.name();
    }

    @Override
    public String getAlias() {
      return "hadoop-datanode";
    }
  },

  /**
   * Resource manager for YARN.
   */
  ResourceManager {
    @Override
    public String getAppName() {
      return ApplicationType.YARN.name();
    }

    @Override
    public String getAlias() {
      return "yarn-resourcemanager";
    }
  },

  /**
   * Node manager for YARN.
   */
  NodeManager {
    @Override
    public String getAppName() {
      return ApplicationType.YARN.name();
    }

    @Override
    public String getAlias() {
      return "yarn-nodemanager";
    }
  },

  /**
   * JobHistoryServer for MapReduce.
   */
  JobHistoryServer {
    @Override
    public String getAppName() {
      return ApplicationType.MapReduce.name();
    }

    @Override
    public String getAlias() {
      return "mr-historyserver";
    }
  };

  /**
   * Get the corresponding application name.
   * */
  public abstract String getAppName();

  /**
   * Get the alias.
   * */
  public abstract String getAlias();
}
