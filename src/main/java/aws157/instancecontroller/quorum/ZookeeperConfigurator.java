package aws157.instancecontroller.quorum;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Instance;

import java.util.List;

/**
 * configure rewrites the static file from scratch for a new quorum. reconfigure changes membership
 * of a running ensemble step by step. Both receive instances, not candidates.
 */
public interface ZookeeperConfigurator {

    /**
     * Configures Zookeeper initially with static configuration file. This will delete current configuration file
     * if exists, and create a new one with new configuration. The new configuration is built based on the given
     * zookeeper quorum. This will assume existing quorum is modified, and a new quorum is built.
     *
     * @param context
     * @param zkQuorum
     * @throws Exception
     */
    void configure(Context context, List<Instance> zkQuorum) throws Exception;

    /**
     * Reconfigures Zookeeper with dynamic configuration file. The new quorum will be used to build the new
     * config file. Then add the new quorum information using Zookeeper dynamic reconfiguration API. This will assume
     * quorum will evolve gradually during reconfiguration, instead of replaced totally.
     *
     * @param context
     * @param zkQuorum
     * @throws Exception
     */
    void reconfigure(Context context, List<Instance> zkQuorum) throws Exception;
}
