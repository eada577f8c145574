package aws157.instancecontroller.common.record;

/**
 * Lists the two roles a component can take: server or client.
 */
public enum ComponentRole {
    SERVER,
    CLIENT
}
