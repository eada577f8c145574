/*
 * Serves the internal instance-controller RPCs that slaves and peer masters call: registration,
 * periodic state updates, liveness pings, peer view exchange and shrink plan delivery.
 * Registration and state update both take the master handler from the shared RpcContext and record
 * the caller. They then fill a response builder with cluster configuration, topology, candidates,
 * signed policies and an optional metrics config file. Any throwable becomes an error reason, and
 * the callback still fires from the finally block. Peer view updates and relaying go through the
 * context's peer manager, which may be absent, and shrink plans are routed by component name to
 * the graceful shrinker's HDFS or YARN exclude file writer.
 */
package aws157.instancecontroller.rpc.service;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.ConfigFileRecord;
import aws157.instancecontroller.InstanceControllerProtos.GetRemoteInstanceConfigurationRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetRemoteInstanceConfigurationResponse;
import aws157.instancecontroller.InstanceControllerProtos.InstanceControllerInternalService;
import aws157.instancecontroller.InstanceControllerProtos.PingRequest;
import aws157.instancecontroller.InstanceControllerProtos.PingResponse;
import aws157.instancecontroller.InstanceControllerProtos.ShrinkPlan;
import aws157.instancecontroller.InstanceControllerProtos.ShrinkPlanRequest;
import aws157.instancecontroller.InstanceControllerProtos.ShrinkPlanResponse;
import aws157.instancecontroller.InstanceControllerProtos.Topology;
import aws157.instancecontroller.InstanceControllerProtos.UpdatePeerViewRequest;
import aws157.instancecontroller.InstanceControllerProtos.UpdatePeerViewResponse;
import aws157.instancecontroller.InstanceControllerProtos.UpdateRemoteInstanceStateRequest;
import aws157.instancecontroller.InstanceControllerProtos.UpdateRemoteInstanceStateResponse;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.impl.pb.ApplicationsAllocationPBImpl;
import aws157.instancecontroller.common.record.impl.pb.InstancePBImpl;
import aws157.instancecontroller.distribution.bigtop.BigtopHadoopComponentType;
import aws157.instancecontroller.instance.PeerManager;
import aws157.instancecontroller.instance.manager.MasterRpcHandler;
import aws157.instancecontroller.master.RpcContext;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.util.FileUtils;

import com.amazonaws.util.StringUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the internal RPC service methods
 */
public class InternalRpcService extends InstanceControllerInternalService {
  private static Logger log = LoggerFactory.getLogger(InternalRpcService.class);

  // for relayed requests, which do not need the full cluster configuration
  private final ClusterConfiguration emptyClusterConfiguration = ClusterConfiguration
      .newBuilder()
      .build();
  /**
   * Local path of the metrics config file; both registration and direct state updates read it on
   * each call.
   */
  private String metricsLocalConfigFile = "/mnt/var/em/emr-metrics-config.bin";

  /**
   * Changes the default metric config file location.
   */
  void setMetricsLocalConfigFile(String metricsLocalConfigFile) {
    this.metricsLocalConfigFile = metricsLocalConfigFile;
  }

  /**
   * Unwraps each candidate to its protobuf message for a response. A null list yields an empty
   * list, so addAllCandidates always gets a collection. Every element must be an InstancePBImpl,
   * or the cast throws ClassCastException.
   */
  private List<InstanceControllerProtos.Instance> toCandidateRecords(List<Instance> candidates) {
    if (candidates == null) {
      return Collections.emptyList();
    }

    List<InstanceControllerProtos.Instance> records = Lists.newArrayList();
    for (Instance candidate : candidates) {
      records.add(((InstancePBImpl) candidate).getProto());
    }
    return records;
  }

  /**
   * Registers the remote instance and returns its configuration.
   */
  @Override
  public void getRemoteInstanceConfiguration(RpcController controller, GetRemoteInstanceConfigurationRequest request,
      RpcCallback<GetRemoteInstanceConfigurationResponse> callback) {
    // The builder is created outside the try so the finally block can send whatever was filled in,
    // including an error reason.
    GetRemoteInstanceConfigurationResponse.Builder response = GetRemoteInstanceConfigurationResponse.newBuilder();
    try {
      MasterRpcHandler masterRpcHandler = getMasterRpcHandler();

      // The slave is recorded before its configuration is requested. Here -1 is passed as the
      // current version, whereas updateRemoteInstanceState passes the version the slave reports.
      masterRpcHandler.slaveRegistration(request.getInstanceId(), request.getPrivateDnsName(), request.getPrivateIp());

      // add cluster configuration for newly registered slave
      ApplicationsConfiguration applicationsConfiguration = masterRpcHandler
          .getApplicationsConfigurationForSlave(request.getInstanceId(), -1);
      // A null configuration leaves cluster config, allocation, version and topology unset, but
      // candidates, the metrics file and policies are still added below.
      if (applicationsConfiguration != null) {
        response.setClusterConfig(applicationsConfiguration.getClusterConfiguration());
        // The allocation must be an ApplicationsAllocationPBImpl; any other implementation throws
        // ClassCastException, which the catch turns into an error reason.
        response.setApplicationsAllocation(((ApplicationsAllocationPBImpl) applicationsConfiguration.getApplicationsAllocation()).getProto());
        response.setVersion(applicationsConfiguration.getVersion());
        // add topology
        Topology topology = applicationsConfiguration.getTopology();
        // A missing topology is only logged, not treated as a failure, so the response goes out
        // without it.
        if (topology != null) {
          response.setTopology(topology);
        } else {
          log.error("No topology was found to send to slaves!, ApplicationsConfiguration was : {}", applicationsConfiguration);
        }
      }

      response.addAllCandidates(toCandidateRecords(masterRpcHandler.getCandidates()));

      /*
       Add the metric configuration file.
       */
      ConfigFileRecord cfr = FileUtils.getConfigFileRecordOrNull(metricsLocalConfigFile);
      // When FileUtils returns null for the path, the response carries no config files.
      if (cfr != null) {
        response.addConfigFiles(cfr);
      }

      // finally, pass signed policies
      response.addAllPolicy(masterRpcHandler.getSignedPolicies());
    } catch (Throwable t) {
      // Catching Throwable also covers the NullPointerException from getMasterRpcHandler when the
      // context has no handler yet; the full stack trace goes back to the caller as the error
      // reason.
      log.error("Failed to process getRemoteInstanceConfiguration call", t);
      response.setErrorReason(ExceptionUtils.getStackTrace(t));
      // The return does not skip the finally block, so the callback still receives the error
      // reason along with any fields set before the failure.
      return;
    } finally {
      callback.run(response.build());
    }
  }


  /**
   * Liveness check: replies at once with an empty response and touches no state.
   */
  @Override
  public void ping(RpcController controller, PingRequest request, RpcCallback<PingResponse> callback) {
    PingResponse.Builder response = PingResponse.newBuilder();
    callback.run(response.build());
  }

  // Merges the sender's view of instances into the peer manager and returns this instance's view.
  @Override
  public void updatePeerView(RpcController controller,
                             UpdatePeerViewRequest request,
                             RpcCallback<UpdatePeerViewResponse> callback) {
    PeerManager peerManager = getPeerManager();
    // Peer updates need a peer manager.
    if (peerManager == null) {
      log.debug("skip relay since peerManager null, probably because of single master scenario");
      return;
    }

    // The sender's id and instance list go to the peer manager, which applies them and returns
    // this instance's own view; that view is converted back to protobuf for the reply.
    String instanceId = request.getInstanceId();
    // convert the parameter.
    List<Instance> instances = toInstances(request.getInstancesList());

    String myInstanceId = peerManager.getInstanceId();
    // apply the update and get my own view
    List<Instance> myView = peerManager.updatePeerView(instanceId, instances);
    List<InstanceControllerProtos.Instance> myRawInstances = fromInstances(myView);
    // format as response
    UpdatePeerViewResponse response = UpdatePeerViewResponse.newBuilder()
        .setInstanceId(myInstanceId)
        .addAllInstances(myRawInstances)
        .build();
    callback.run(response);
  }

  /**
   * Wraps each protobuf instance in an InstancePBImpl, keeping order, in a list presized to the
   * input.
   */
  protected List<Instance> toInstances(List<InstanceControllerProtos.Instance> instances) {
    List<Instance> list = new ArrayList<Instance>(instances.size());
    for (InstanceControllerProtos.Instance i : instances) {
      list.add(new InstancePBImpl(i));
    }
    return list;
  }

  /**
   * Inverse of toInstances; every element must be an InstancePBImpl, or the cast throws
   * ClassCastException.
   */
  protected List<InstanceControllerProtos.Instance> fromInstances(List<Instance> instances) {
    List<InstanceControllerProtos.Instance> list = new ArrayList<InstanceControllerProtos.Instance>(instances.size());
    for (Instance i : instances) {
      list.add(((InstancePBImpl) i).getProto());
    }
    return list;
  }


  /**
   * Invoked by slave to update its remote instance state. Updates the records, and returns the configuration, if present.
   */
  @Override
  public void updateRemoteInstanceState(RpcController controller, UpdateRemoteInstanceStateRequest request, RpcCallback<UpdateRemoteInstanceStateResponse> callback) {
    // As in registration, the builder lives outside the try so the finally block sends it even
    // after a failure.
    UpdateRemoteInstanceStateResponse.Builder response = UpdateRemoteInstanceStateResponse.newBuilder();
    try {
      MasterRpcHandler masterRpcHandler = getMasterRpcHandler();
      PeerManager peerManager = getPeerManager();
      // Records are updated for both direct and relayed calls, before the branch on the peer
      // instance id.
      masterRpcHandler.updateSlaveInstanceRecords(request.getInstanceId(), request.getPrivateDnsName(),
          request.getPrivateIp(), request.getCir());

      if (StringUtils.isNullOrEmpty(request.getPeerInstanceId())) { // no peer instance id means direct call on master
        // set required information
        ApplicationsConfiguration applicationsConfiguration = masterRpcHandler.getApplicationsConfigurationForSlave(request.getInstanceId(), request.getCurrentVersion());

        // The handler was given the slave's reported current version. A null result leaves the
        // configuration fields unset, while the shutdown flag, candidates, policies and
        // termination time are still filled in.
        if (applicationsConfiguration != null) {
          response.setClusterConfig(applicationsConfiguration.getClusterConfiguration());
          response.setApplicationsAllocation(((ApplicationsAllocationPBImpl) applicationsConfiguration.getApplicationsAllocation()).getProto());
          response.setVersion(applicationsConfiguration.getVersion());
          // add topology
          Topology topology = applicationsConfiguration.getTopology();
          if (topology != null) {
            response.setTopology(topology);
          } else {
            log.error("No topology was found to send to slaves!");
          }
        }
        // The shutdown flag and termination time are copied from this master's own local state,
        // not from the slave's request.
        LocalInstanceState localState = masterRpcHandler.getLocalInstanceState();
        response.setDoShutDown(localState.getDoShutDown());
        response.addAllCandidates(toCandidateRecords(masterRpcHandler.getCandidates()));
        response.addAllPolicy(masterRpcHandler.getSignedPolicies());
        // The termination time is an optional field, so it is copied only when the local record
        // actually has one.
        if (localState.getCir().hasTerminationTime()) {
          response.setTerminationTime(localState.getCir().getTerminationTime());
        }

        /*
        Add the metric configuration file here.
        */
        ConfigFileRecord cfr = FileUtils.getConfigFileRecordOrNull(metricsLocalConfigFile);
        if (cfr != null) {
          response.addConfigFiles(cfr);
        }

        // Only direct calls reach here, and they are relayed only when a peer manager exists; a
        // call carrying a peer instance id takes the else branch and is not relayed again.
        if (peerManager != null) {
          peerManager.relayRequest(peerManager.getInstanceId(), request);
        }
      } else {
        // for relayed request
        response.setClusterConfig(emptyClusterConfiguration);
      }
    } catch (Throwable e) {
      log.error("Failed to process updateRemoteInstanceState call", e);
      response.setErrorReason(ExceptionUtils.getStackTrace(e));
      return;
    } finally {
      callback.run(response.build());
    }
  }

  /**
   * Preconditions throws NullPointerException with this message when RpcContext has no handler;
   * both callers catch it as Throwable and report it as the error reason.
   */
  private MasterRpcHandler getMasterRpcHandler() {
    MasterRpcHandler masterRpcHandler = RpcContext.getMasterRpcHandler();
    Preconditions.checkNotNull(masterRpcHandler,
        "Cluster may not be initialized completely, masterRpcHandler is null");
    return masterRpcHandler;
  }

  /**
   * May return null; updatePeerView then returns early, and updateRemoteInstanceState skips
   * relaying.
   */
  private PeerManager getPeerManager() {
    return RpcContext.getPeerManager();
  }

  // Updates the HDFS or YARN exclude file, depending on the component of the shrink plan.
  @Override
  public void updateShrinkPlan(RpcController controller, ShrinkPlanRequest request,
      RpcCallback<ShrinkPlanResponse> done) {

    log.info("Received updateShrinkPlan request");

    ShrinkPlanResponse.Builder response = ShrinkPlanResponse.newBuilder();
    ShrinkPlan shrinkPlan = request.getShrinkPlan();
    String component = shrinkPlan.getComponent();
    // Both host lists become maps keyed by host name. Only the shrink map keeps its integer
    // values, for the YARN writer; every other use takes just the host names.
    Map<String, Integer> hostsToShrinkWithTimeouts = RpcHelper.convertToMap(shrinkPlan.getHostsToShrinkList());
    Map<String, Integer> hostsToUnShrink = RpcHelper.convertToMap(shrinkPlan.getHostsToUnShrinkList());

    log.info("Received updateShrinkPlan request for {}: nodesToShrink: [{}], nodesToUnShrink: [{}]",
        component, Arrays.toString(hostsToShrinkWithTimeouts.keySet().toArray()), Arrays.toString(hostsToUnShrink.keySet().toArray()));

    // The component name picks the target. The NameNode name writes the HDFS exclude file with
    // host names only. The ResourceManager name writes the YARN file with per-host timeouts. Any
    // other value only sets an error reason.
    if (BigtopHadoopComponentType.NameNode.getComponentName().equals(component)) {
      try {
        RpcContext.getGracefulShrinker().writeHdfsExcludeFile(hostsToShrinkWithTimeouts.keySet(), hostsToUnShrink.keySet());
      } catch (IOException e) {
        log.error("Failed to update HDFS exclude file", e);
        // The IOException is reported with just its message rather than a stack trace, and the
        // response is still sent below.
        response.setErrorReason("Failed to update HDFS exclude file: " + e.getMessage());
      }
    } else if (BigtopHadoopComponentType.ResourceManager.getComponentName().equals(component)) {
      try {
        RpcContext.getGracefulShrinker().writeYarnExcludeFile(hostsToShrinkWithTimeouts, hostsToUnShrink.keySet());
      } catch (IOException e) {
        log.error("Failed to update Yarn exclude file", e);
        response.setErrorReason("Failed to update Yarn exclude file: " + e.getMessage());
      }
    } else {
      response.setErrorReason("Unknown component type: " + component);
    }
    done.run(response.build());
  }
}
