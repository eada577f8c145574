package aws157.instancecontroller.common.record;

/**
 * Lists the kinds of component, from STANDALONE and QUORUM to ANY.
 */
public enum ComponentType {
    STANDALONE,
    ACTIVE_STANDBY,
    QUORUM,
    BACKUP,
    PEER,
    ANY
}
