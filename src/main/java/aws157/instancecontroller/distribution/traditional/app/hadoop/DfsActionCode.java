package aws157.instancecontroller.distribution.traditional.app.hadoop;

/**
 * Enum for identifying different Dfs node actions.
 * 
 * 
 */
public enum DfsActionCode {
  /**
   * Format DFS.
   */
  FORMAT_DFS,

  /**
   * Format coordination service's metadata stored in Zookeeper.
   */
  FORMAT_ZK,

  /**
   * Format JournalNode meta data.
   */
  FORMAT_JN
}
