package aws157.instancecontroller.quorum;

import aws157.instancecontroller.common.record.Candidate;

import java.util.List;

/**
 * Controls the local Zookeeper daemon's lifecycle and the quorum membership it runs with.
 */
public interface ZookeeperManager {

    /**
     * Start Zookeeper in this instance
     */
    public void startZk();

    /**
     * Stop Zookeeper in this instance
     */
    public void stopZk();


    /**
     * Feeds a fresh candidate list into the running quorum. Unlike reconfigureZk it declares no
     * checked exception, so failures must be handled inside the implementation.
     */
    public void updateCandidates(List<Candidate> candidates);

    /**
     * Configures Zookeeper initially with static configuration file. This will delete current configuration file
     * if exists, and create a new one with new configuration. The new configuration is built based on the given
     * zookeeper quorum. This will assume existing quorum is modified, and a new quorum is built.
     *
     * @param zkQuorum
     */
    public void configureZk(List<Candidate> zkQuorum);

    /**
     * Reconfigures Zookeeper with dynamic configuration file. The new quorum will be used to build the new
     * config file. Then add the new quorum information using Zookeeper dynamic reconfiguration API. This will assume
     * quorum will evolve gradually during reconfiguration, instead of replaced totally.
     *
     * @param zkQuorum
     * @throws Exception
     */
    public void reconfigureZk(List<Candidate> zkQuorum) throws Exception;

}
