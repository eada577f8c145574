/*
 * Keeps a slave instance in step with its master by polling over an internal RPC client. Until
 * doUpdate is called, each poll does nothing. After that, the first poll that succeeds registers
 * through registerWithMaster, and every later poll sends the local instance state and applies the
 * master's reply. Both paths push what the master returns (signed policies, candidates and
 * applications configuration) into the shared SlaveRpcHandler. The heartbeat path also queues
 * monitor reactions, rewrites config files, updates the termination time and can trigger shutdown.
 * Each poll that completes without throwing ends with a heartbeat on the HeartbeatWatcher.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.impl.pb.ApplicationsAllocationPBImpl;
import aws157.instancecontroller.common.record.impl.pb.InstancePBImpl;
import aws157.instancecontroller.instance.SlaveInternalClient;
import aws157.instancecontroller.instance.SlaveInternalClientProxy;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.MonitorUtils;
import aws157.instancecontroller.util.ApplicationUtil;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.PollingThread;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlaveInstanceStateUpdater extends PollingThread
{
    private static Logger log = LoggerFactory.getLogger(SlaveInstanceStateUpdater.class);

    private final Context context;

    /**
     * Set to true only at the end of a registration that did not throw, so a failed registration
     * is tried again on the next poll. It is volatile so that callers of isAlreadyRegistered on
     * other threads see the polling thread's write.
     */
    private volatile boolean alreadyRegistered;
    private final SlaveRpcHandler rpcHandler;
    private final SlaveInternalClientProxy proxy;
    /**
     * Created once from the proxy in the constructor and reused for every registration and
     * heartbeat call.
     */
    private final SlaveInternalClient rpcClient;
    private final HeartbeatWatcher watcher;

    private final MetricsContext metricsContext;

    private final String instanceId;
    private final String privateDnsName;
    private final String privateIp;

    /**
     * Gate for doWork. Only doUpdate sets it and nothing here clears it, so once it is set every
     * following poll does work.
     */
    private final AtomicBoolean doUpdate;

    /**
     * Used only to render monitor reactions as JSON in log lines.
     */
    private static final Gson gson = MonitorUtils.getMonitorGsonForLog();

    public SlaveInstanceStateUpdater(Context context, SlaveRpcHandler rpcHandler, SlaveInternalClientProxy proxy,
                                     HeartbeatWatcher watcher)
    {
        // Poll settings missing from the extra instance data fall back to defaults: 60000 ms (one
        // minute) for the poll period, 5000 ms for the initial sleep and 300000 ms (five minutes)
        // for the maximum sleep. An instance built this way always starts unregistered.
        this(context, false, rpcHandler, proxy, watcher,
                getVal(context.getExtraInstanceData().remoteInstanceUpdaterPollPeriodMs, 60 * 1000L),
                getVal(context.getExtraInstanceData().remoteInstanceUpdaterInitialSleepMs, 5 * 1000L),
                getVal(context.getExtraInstanceData().remoteInstanceUpdaterMaxSleepMs, 5 * 60 * 1000L));
    }

    public SlaveInstanceStateUpdater(Context context, boolean alreadyRegistered, SlaveRpcHandler rpcHandler,
                                     SlaveInternalClientProxy proxy, HeartbeatWatcher watcher, long successSleepTimeMs,
                                     long initialFailSleepTimeMs, long maxFailSleepTimeMs)
    {
        // The three periods are handed to PollingThread unchanged; nothing in this class sleeps.
        super("SlaveInstanceStateUpdater", successSleepTimeMs, initialFailSleepTimeMs, maxFailSleepTimeMs);
        this.context = context;
        this.instanceId = context.getEc2Metadata().getInstanceId();
        // The hostname sent to the master is derived from the EC2 private DNS name by
        // ApplicationUtil, so it may differ from the raw metadata value; registerWithMaster logs
        // both for comparison.
        this.privateDnsName = ApplicationUtil.getLocalHostName(context.getEc2Metadata().getPrivateDnsName());
        this.privateIp = context.getEc2Metadata().getPrivateIp();

        this.alreadyRegistered = alreadyRegistered;
        this.rpcHandler = rpcHandler;
        this.proxy = proxy;
        this.rpcClient = this.proxy.createClient();
        this.watcher = watcher;

        this.metricsContext = context.getMetricsContext();
        this.doUpdate = new AtomicBoolean(false);
    }

    /**
     * Returns the configured value when present, else the default. For example, a null setting
     * with dv 5000 yields 5000, while a setting of 0 yields 0, not the default.
     */
    public static long getVal(Long setting, long dv){ return setting != null ? setting : dv; }

    public boolean isAlreadyRegistered()
    {
        return alreadyRegistered;
    }


    /**
     * To register slave instance with master instance. This will get candidates, signed policies
     * and config from master.
     */
    void registerWithMaster()
    {
        log.info ("About to connect to master to get ApplicationsConfiguration from master");
        // If this call throws, the exception leaves the method before alreadyRegistered is set, so
        // the instance stays unregistered.
        InstanceControllerProtos.GetRemoteInstanceConfigurationResponse slaveInitData =
                rpcClient.getRemoteInstanceConfiguration(instanceId, privateDnsName, privateIp);
        log.info("instanceId : {}, privateDnsName : {}, privateIp : {} and Ec2Metadata.privateDnsName : {}",
                instanceId, privateDnsName, privateIp, context.getEc2Metadata().getPrivateDnsName());

        // Signed policies are always replaced, even by an empty list, while candidates below are
        // replaced only when the master sent at least one.
        rpcHandler.setSignedPolicies(slaveInitData.getPolicyList());

        List<Instance> candidates = getCandidates(slaveInitData.getCandidatesList());
        if (candidates != null && !candidates.isEmpty())
        {
            rpcHandler.updateCandidates(candidates);
        }

        // The configuration is applied only when both cluster config and allocation are present.
        // Topology is optional and is passed as null when absent.
        if (slaveInitData.hasClusterConfig() && slaveInitData.hasApplicationsAllocation())
        {
            InstanceControllerProtos.Topology topology = slaveInitData.hasTopology() ? slaveInitData.getTopology(): null;
            rpcHandler.updateApplicationsConfiguration(getApplicationsConfiguration(
                    slaveInitData.getVersion(),
                    slaveInitData.getClusterConfig(),
                    slaveInitData.getApplicationsAllocation(),
                    topology)
            );
        }
        else
        {
            log.debug("ApplicationsConfiguration is empty");
        }
        alreadyRegistered = true;
    }

    /**
     * To create instance from slave instance record protocol.
     *
     * @param candidateList
     *        <code>candidateList</code> is candidate instance list of slave instance record protocol.
     * @return
     *        List of {@link Instance} object
     */
    List<Instance> getCandidates(List<aws157.instancecontroller.InstanceControllerProtos.Instance> candidateList)
    {
        // Never returns null: a null list yields an empty result, and each proto entry is wrapped
        // in an InstancePBImpl in the same order.
        List<aws157.instancecontroller.common.record.Instance> instances = Lists.newArrayList();
        if (candidateList != null)
        {
            for (InstanceControllerProtos.Instance instance : candidateList)
            {
                instances.add(new InstancePBImpl(instance));
            }
        }
        return instances;
    }

    /**
     * Create {@link aws157.instancecontroller.common.record.ApplicationsConfiguration} object.
     *
     * @param candidateVersion
     *        version of ApplicationsConfiguration
     * @param clusterConfig
     *        cluster config
     * @param applicationAllocationPB
     *        applications allocation
     * @param topology
     *        topology, may be null
     * @return
     *        {@link aws157.instancecontroller.common.record.ApplicationsConfiguration} object.
     */
    ApplicationsConfiguration getApplicationsConfiguration(long candidateVersion,
                                                           InstanceControllerProtos.ClusterConfiguration clusterConfig,
                                                           InstanceControllerProtos.ApplicationsAllocation applicationAllocationPB,
                                                           InstanceControllerProtos.Topology topology)
    {
        // Only the allocation proto is wrapped, in ApplicationsAllocationPBImpl; the version,
        // cluster config and topology go to ApplicationsConfiguration.newInstance as given.
        return ApplicationsConfiguration.newInstance(
                candidateVersion, clusterConfig, new ApplicationsAllocationPBImpl(applicationAllocationPB), topology);
    }

    /**
     * Sends the local instance record, the handler's current version and the current metric values
     * to the master. It then applies the reply in a fixed order: monitor reactions, signed
     * policies, config files, termination time, candidates, applications configuration and finally
     * shutdown. A shutdown request therefore takes effect only after every other update from the
     * same reply has been applied.
     */
    void updateSlaveInstanceState()
    {
        LocalInstanceState localState = rpcHandler.fetchLocalInstanceStateWithVersionChange();

        log.info("Heartbeating (updateRemoteInstanceState) to master with commond instance record : "
                + (localState == null ? "null" : localState.getCir()));

        InstanceControllerProtos.UpdateRemoteInstanceStateResponse response = rpcClient.updateRemoteInstanceState(instanceId,
                localState.getCir(), privateDnsName, privateIp, rpcHandler.getCurrentVersion(),
                metricsContext.getInstanceMetricProfile().getMetrics().values());

        // Reactions are only queued on the monitor reaction executor here; none is run on this
        // thread.
        for (aws157.instancecontroller.InstanceControllerProtos.MonitorReaction reaction : response.getMonitorReactionsList()) {
            log.info("Received slave reaction request from Master IC: " + gson.toJson(reaction));
            metricsContext.getMonitorReactionExecutor().addReaction(reaction);
        }

        log.info("Got " + response.getPolicyCount() + " signed policies from master");
        rpcHandler.setSignedPolicies(response.getPolicyList());

        // The config file entries from every heartbeat reply are handed to FileUtils, including an
        // empty list.
        FileUtils.updateConfigFiles(response.getConfigFilesList());

        // The handler is told only when the master's termination time differs from the one in the
        // record just sent, so an unchanged value causes no update.
        if (response.getTerminationTime() != localState.getCir().getTerminationTime())
        {
            rpcHandler.updateTerminationTime(response.getTerminationTime());
        }

        // An empty candidate list from the master leaves the handler's previous candidates in
        // place.
        List<Instance> candidates = getCandidates(response.getCandidatesList());
        if (candidates != null && !candidates.isEmpty())
        {
            rpcHandler.updateCandidates(candidates);
        }

        if (response.hasClusterConfig() && response.hasApplicationsAllocation())
        {
            InstanceControllerProtos.Topology topology = response.hasTopology() ? response.getTopology() : null;
            rpcHandler.updateApplicationsConfiguration(getApplicationsConfiguration(
                    response.getVersion(),
                    response.getClusterConfig(),
                    response.getApplicationsAllocation(),
                    topology)
            );
        }
        else
        {
            log.debug("ApplicationsConfiguration is empty");
        }

        // Checked last, so everything else in this reply has already been applied before the
        // handler shuts down.
        if (response.getDoShutDown())
        {
            rpcHandler.shutdown();
        }
    }

    /**
     * Called from outside to let polling start. Until then doWork returns at once, without
     * contacting the master or heartbeating the watcher.
     */
    public void doUpdate()
    {
        doUpdate.set(true);
    }

    @Override
    protected void doWork() throws Exception
    {
        if (!doUpdate.get())
        {
            return;
        }

        // An exception from either path propagates to PollingThread and skips the watcher
        // heartbeat below.
        if (!alreadyRegistered)
        {
            registerWithMaster();
        }
        else
        {
            updateSlaveInstanceState();
        }
        watcher.heartbeat();
    }
}
