/*
 * Value object for one server entry parsed from a ZooKeeper ensemble config. Every field is set
 * once in the constructor and read through getters, since the class has no setters; toString
 * prints them for logging.
 */
package aws157.instancecontroller.quorum;

public class ZKPeer {

    /**
     * parseZKPeerFromStr matches these values after upper-casing the role field, so any other role
     * text throws.
     */
    public enum Role {
        PARTICIPANT, OBSERVER
    }

    private int id;
    private String host;
    private int quorumPort;
    private int electionPort;
    /**
     * Holds either the port after ';' in the entry or, when that part is absent, the
     * caller-supplied default.
     */
    private int clientPort;
    private Role role;

    public ZKPeer(int id, String host, int quorumPort, int electionPort, int clientPort, Role role) {
        this.id = id;
        this.host = host;
        this.quorumPort = quorumPort;
        this.electionPort = electionPort;
        this.clientPort = clientPort;
        this.role = role;
    }

    public int getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public int getQuorumPort() {
        return quorumPort;
    }

    public int getElectionPort() {
        return electionPort;
    }

    public int getClientPort() {
        return clientPort;
    }

    public Role getRole() {
        return role;
    }

    @Override
    public String toString() {
        // Positional format without field names: id, host, quorum port, election port, client
        // port, role.
        return "ZKPeer{" +
                id + ", " +
                host + ", " +
                quorumPort + ", " +
                electionPort + ", " +
                clientPort + ", " +
                role +
                '}';
    }
}
