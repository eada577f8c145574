/*
 * Key names for local key-value store entries, kept as constants so writers and readers use
 * identical strings.
 */
package aws157.instancecontroller.statestore;

public class LocalKeyValueStoreDefaults {
  public static final String ORIGINAL_TOPOLOGY = "OriginalTopology";
  public static final String ORIGINAL_TOPOLOGY_NODE_BINDINGS = "OriginalTopologyNodeBindings";
  public static final String ORIGINAL_CLUSTER_CONF = "OriginalClusterConfiguration";
  public static final String CANDIDATE_LIST = "CandidateList";
}
