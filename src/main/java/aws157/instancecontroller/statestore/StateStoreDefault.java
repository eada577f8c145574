/*
 * Holds the fixed name strings that make up state-store keys; LocalStateStore prefixes most of
 * them with BASE_PATH and also uses several as watcher keys, so changing a value changes where
 * stored data is found.
 */
package aws157.instancecontroller.statestore;

/**
 * All defaults.  Don't customize these.
 */
public class StateStoreDefault {

    /**
     * Protected, so only this package and subclasses build ids from it, as in "StateStore-Leader".
     */
    protected static final String BASE_PATH = "StateStore";

    public static final String CLUSTER_CONF = "ClusterConf";

    // Instance Controller
    public static final String APPLICATIONS_ALLOCATION = "ApplicationsAllocation";
    public static final String SIGNED_POLICIES = "SignedPolicies";
    public static final String APPLICATIONS_ATTEMPT = "ApplicationsAttempt";
    public static final String DATA = "Data";
    public static final String COUNTS = "Counts";
    public static final String QUEUE = "Queue";

    // Instance Controller
    public static final String SEQUENCE_ID = "SequenceId";

    // Instance Controller
    public static final String APPLICATIONS_EVENT = "ApplicationsEvent";

    // Instance Controller
    public static final String SHUTDOWN_FLAG = "ShutdownFlag";

    public static final String LEADER = "Leader";

    public static final String APPLICATIONS_ACTION_FOR_MASTER = "ApplicationsActionForMaster";

    public static final String APPLICATIONS_ACTION_FOR_SLAVE = "ApplicationsActionForSlave";

    public static final String IS_DEBUGGING_ENABLED = "IsDebuggingEnabled";

    public static final String CANDIDATE_SET = "CandidateSet";
}
