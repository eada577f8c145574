/*
 * Serves the external RPC calls that reach a master instance and answers each one through its
 * callback. Local work goes to the MasterRpcHandler taken from RpcContext, and the PeerManager,
 * also from RpcContext, is used to reach other masters. Step requests (add, cancel, cleanup,
 * status) are handled locally only on the instance that runs the step runner, or when there is no
 * PeerManager; otherwise they are forwarded synchronously to that instance and its reply is merged
 * in. Requests whose source resolves to the ClusterManager are also relayed to peers after the
 * local work, with relay failures only logged. Most handlers turn any Throwable into a stack-trace
 * errorReason, and their finally block runs the callback once with whatever the response holds.
 */
package aws157.instancecontroller.rpc.service;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.record.ApplicationsState;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.instance.PeerManager;
import aws157.instancecontroller.instance.manager.MasterRpcHandler;
import aws157.instancecontroller.master.RpcContext;
import aws157.instancecontroller.util.StringUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC service implementation for all exposed ClusterManager APIs.
 */
public class ClusterManagerMasterRpcService extends InstanceControllerProtos.InstanceControllerExternalService {

    private static final Logger logger = LoggerFactory.getLogger(ClusterManagerMasterRpcService.class);
    /**
     * Marker source name returned by extractSource; relayRequest compares against it to decide
     * whether to forward a request to peers.
     */
    private static final String CM = "ClusterManager";

    // Requests without a peerInstanceId are treated as coming from the ClusterManager.
    private String extractSource(String peerInstanceId) {
        // Null and empty IDs both map to CM, and any other value is returned as given, so a
        // request carrying a peer's ID is never treated as ClusterManager traffic.
        return (StringUtils.isNullOrEmpty(peerInstanceId)) ? CM : peerInstanceId;
    }

    /**
     * Relay a request to other peers if peerManager is initialized.
     */
    private void relayRequest(String source, GeneratedMessage request) {
        PeerManager peerManager = getPeerManager();
        if (peerManager == null) {
            logger.debug("skip relay since peerManager null, probably because of single master scenario");
            return;
        }

        // Only requests coming from the ClusterManager are relayed to peers.
        if (!CM.equals(source)) {
            logger.debug("Skipping relay since source is {} instead of {}", source, CM);
            return;
        }

        // Catching Throwable here means a relay failure is only logged and can never change the
        // response or the outcome of the calling handler.
        try {
            peerManager.relayRequest(peerManager.getInstanceId(), request);
        } catch (Throwable t) {
            logger.error("Failed to schedule relay for request {}", request.getClass().getSimpleName(), t);
        }
    }

    /**
     * Relay to the instance running the primary runner synchronously.
     */
    private GeneratedMessage relayStepsRequest(String targetInstanceId, GeneratedMessage request) {
        PeerManager peerManager = getPeerManager();
        if (peerManager == null) {
            logger.debug("skip steps request relay since peerManager null, probably because of single master scenario");
            return null;
        }

        // Blocks until the target instance answers and returns its reply; callers cast it to the
        // response type that matches their request.
        return peerManager.relaySynchronously(peerManager.getInstanceId(), targetInstanceId, request);
    }

    /**
     * Returns the master instance ID recorded in the step runner metadata, or throws
     * IllegalStateException when the metadata is missing or the ID is null or empty; step handlers
     * call this inside their try, so the failure becomes an errorReason.
     */
    private String getStepRunnerInstanceId() throws Exception {
        MasterRpcHandler masterRpcHandler = getMasterRpcHandler();
        InstanceControllerProtos.StepRunnerMetadata stepRunnerMetadata = masterRpcHandler.getStepRunnerMetadata();
        String stepRunnerMasterInstance = null;
        if (stepRunnerMetadata != null) {
            stepRunnerMasterInstance = stepRunnerMetadata.getMasterInstanceId();
        }

        // The metadata null check is repeated because stepRunnerMasterInstance also stays null
        // when the metadata is absent.
        if (stepRunnerMetadata == null || StringUtils.isNullOrEmpty(stepRunnerMasterInstance)) {
            throw new IllegalStateException("steprunner not initialized yet");
        }

        return stepRunnerMasterInstance;
    }

    /**
     * Adds steps either locally or on the step-runner instance. The step runner lookup comes
     * first, so an uninitialized step runner produces an errorReason before any routing is
     * decided.
     */
    @Override
    public void addSteps(RpcController controller, InstanceControllerProtos.AddStepsRequest request,
            RpcCallback<InstanceControllerProtos.AddStepResponse> done) {
        MasterRpcHandler masterRpcHandler = getMasterRpcHandler();
        PeerManager peerManager = getPeerManager();

        InstanceControllerProtos.AddStepResponse.Builder response = InstanceControllerProtos.AddStepResponse.newBuilder();

        String source = extractSource(request.getPeerInstanceId());
        logger.info("from: {} addSteps:\n{}", source, TextFormat.printToString(request).trim());

        try {
            // Fails early if the step runner is not initialized yet.
            String stepRunnerInstance = getStepRunnerInstanceId();
            // Routing example: with peers enabled, this instance "A" and the step runner on "B",
            // the request is forwarded to B and B's AddStepResponse is merged into ours. Without a
            // PeerManager, or when A itself is the step runner, the steps are added locally.
            if (peerManager != null && !peerManager.getInstanceId().equals(stepRunnerInstance)) {
              /* The master steps will be relayed to the primary steprunner instance */
              GeneratedMessage relayResponse = relayStepsRequest(stepRunnerInstance, request);
              // mergeFrom copies every field of the relayed reply, including its errorReason, so a
              // failure on the step-runner instance reaches the caller.
              response.mergeFrom((InstanceControllerProtos.AddStepResponse) relayResponse);
            } else {
              masterRpcHandler.addSteps(request.getStepList());
            }
        } catch (Throwable e) {
            logger.error("from: {} addSteps failed", source, e);
            // The whole stack trace is returned in the response; the return still lets the finally
            // block send it.
            response.setErrorReason(ExceptionUtils.getStackTrace(e));
            return;
        }
        finally {
            // Runs on success, on a caught failure and after the early return, so the callback
            // fires exactly once with the builder's current contents.
            done.run(response.build());
        }
    }

    /**
     * Same routing as addSteps; the encrypted step IDs are passed on to the handler or the
     * step-runner instance as received, without being read here.
     */
    @Override
    public void cleanupSteps(RpcController controller,
            InstanceControllerProtos.CleanupStepsRequest request,
            RpcCallback<InstanceControllerProtos.CleanupStepsResponse> done) {
        InstanceControllerProtos.CleanupStepsResponse.Builder response = InstanceControllerProtos.CleanupStepsResponse.newBuilder();

        MasterRpcHandler masterRpcHandler = getMasterRpcHandler();
        PeerManager peerManager = getPeerManager();

        String source = extractSource(request.getPeerInstanceId());
        logger.info("from: {} cleanupSteps:\n{}", source, TextFormat.printToString(request).trim());

        try {
            String stepRunnerInstance = getStepRunnerInstanceId();
            if (peerManager != null && !peerManager.getInstanceId().equals(stepRunnerInstance)) {
              /* The master steps will be relayed to the primary steprunner instance */
              GeneratedMessage relayResponse = relayStepsRequest(stepRunnerInstance, request);
              response.mergeFrom((InstanceControllerProtos.CleanupStepsResponse) relayResponse);
            } else {
              masterRpcHandler.cleanupSteps(request.getEncryptedStepIdList());
            }
        } catch (Throwable e) {
            logger.error("from: {}, cleanupSteps failed", source, e);
            response.setErrorReason(ExceptionUtils.getStackTrace(e));
            return;
        }
        finally {
            done.run(response.build());
        }
    }

    /**
     * Same routing as addSteps, applied to cancellation of the listed steps.
     */
    @Override
    public void cancelSteps(
            RpcController controller, InstanceControllerProtos.CancelStepsRequest request,
            RpcCallback<InstanceControllerProtos.CancelStepsResponse> done) {

        InstanceControllerProtos.CancelStepsResponse.Builder response = InstanceControllerProtos.CancelStepsResponse.newBuilder();
        MasterRpcHandler masterRpcHandler = getMasterRpcHandler();
        PeerManager peerManager = getPeerManager();

        String source = extractSource(request.getPeerInstanceId());
        logger.info("from: {} cancelSteps:\n{}", source, TextFormat.printToString(request).trim());

        try {
            String stepRunnerInstance = getStepRunnerInstanceId();
            if (peerManager != null && !peerManager.getInstanceId().equals(stepRunnerInstance)) {
              /* The master steps will be relayed to the primary steprunner instance */
              GeneratedMessage relayResponse = relayStepsRequest(stepRunnerInstance, request);
              response.mergeFrom((InstanceControllerProtos.CancelStepsResponse) relayResponse);
            } else {
              masterRpcHandler.cancelSteps(request.getStepList());
            }
        } catch (Throwable e) {
            logger.error("from: {}, cancelSteps failed", source, e);
            response.setErrorReason(ExceptionUtils.getStackTrace(e));
            return;
        }
        finally {
            done.run(response.build());
        }
    }

    /**
     * Pushes the set of candidate instance IDs to the PeerManager. A null or empty list leaves the
     * PeerManager untouched, so its earlier candidates remain in effect.
     */
    void updateCandidates(List<InstanceControllerProtos.CandidateRecord> candidateRecords) {
        PeerManager peerManager = getPeerManager();
        if (peerManager == null || candidateRecords == null || candidateRecords.isEmpty()) {
            return;
        }

        // A set is used, so duplicate records collapse: records for "a", "b", "a" yield {a, b}.
        Set<String> candidates = Sets.newHashSet();
        for (InstanceControllerProtos.CandidateRecord candidateRecord : candidateRecords) {
            candidates.add(candidateRecord.getInstanceId());
        }
        peerManager.updateCandidates(candidates);
    }

    /**
     * Applies a full master configuration: candidates, cluster config, topology, node bindings,
     * signed policies and site configs, in that order. It then reports whether configuration is
     * complete and relays the request to peers when it came from the ClusterManager.
     */
    @Override
    public void configureMaster(
            RpcController controller, InstanceControllerProtos.ConfigureMasterRequest request,
            RpcCallback<InstanceControllerProtos.ConfigureMasterResponse> done) {

        InstanceControllerProtos.ConfigureMasterResponse.Builder response = InstanceControllerProtos.ConfigureMasterResponse.newBuilder();
        MasterRpcHandler masterRpcHandler = getMasterRpcHandler();

        String source = extractSource(request.getPeerInstanceId());
        logger.info("from: {} configureMaster", source);

        try {
            // The PeerManager's candidate set is refreshed before the handler gets the same list,
            // so both are updated by one call.
            updateCandidates(request.getCandidatesList());

            // Topology is optional in the request; the handler receives null rather than a default
            // Topology when it is absent.
            InstanceControllerProtos.Topology topology = null;
            if (request.hasTopology()) {
                topology = request.getTopology();
            }
            masterRpcHandler.updateCandidatesAndConfiguration(
                    request.getCandidatesList(),
                    request.getClusterConfig(),
                    topology,
                    request.getNodeBindingList());

            masterRpcHandler.setSignedPolicies(request.getPolicyList());

            // If a key repeats in the site config list, the later entry overwrites the earlier one
            // in this map.
            Map<String, String> siteConfigs = new HashMap<>();
            for (InstanceControllerProtos.KeyValue kv : request.getSiteConfigList()) {
                siteConfigs.put(kv.getKey(), kv.getValue());
            }
            masterRpcHandler.updateSiteConfigs(siteConfigs);

            InstanceState instanceState = masterRpcHandler.getInstanceState();
            // The state is read after the new configuration has been applied. If configuration is
            // not yet complete the caller gets an errorReason, and the debugging flag is saved
            // only when the instance is complete and the request sets that flag.
            if (!instanceState.isConfigureMasterCompleted()) {
                logger.info("Instance not READY, the current state is: {}", instanceState);
                response.setErrorReason("Instance not READY, the current state is: " + instanceState);
            } else if (request.hasIsDebuggingEnabled()){

                masterRpcHandler.saveDebuggingFlag(request.getIsDebuggingEnabled());
            }
            // Reached whether or not the instance reported ready, so peers still receive the
            // configuration.
            relayRequest(source, request);
        } catch (Throwable e) {
            logger.error("from: {} configureMaster failed", source, e);
            response.setErrorReason(ExceptionUtils.getStackTrace(e));
            return;
        }
        finally {
            done.run(response.build());
        }
    }

    /**
     * Status poll that also carries configuration: candidates, topology and termination notices
     * are applied before metrics, instance records, step queue and application state are gathered
     * into the response.
     */
    @Override
    public void getStatus(RpcController controller, InstanceControllerProtos.GetStatusRequest request,
            RpcCallback<InstanceControllerProtos.GetStatusResponse> done) {
        InstanceControllerProtos.GetStatusResponse.Builder response = InstanceControllerProtos.GetStatusResponse.newBuilder();
        MasterRpcHandler masterRpcHandler = getMasterRpcHandler();

        String source = extractSource(request.getPeerInstanceId());
        logger.info("from: {} getStatus", source);

        try {
            updateCandidates(request.getCandidatesList());

            InstanceControllerProtos.Topology topology = null;
            if (request.hasTopology()) {
                topology = request.getTopology();
            }
            masterRpcHandler.updateCandidatesAndConfiguration(
                    request.getCandidatesList(),
                    request.getClusterConfig(),
                    topology,
                    request.getNodeBindingList());
            // Termination notices are applied on every status call, before the instance records
            // are read, so the records returned can reflect them.
            masterRpcHandler.updateTerminationNotices(request.getTerminationNoticesList());
            response.addAllMonitorMetrics(masterRpcHandler.getMonitorMetrics());
            response.addAllMonitorReactions(masterRpcHandler.getMonitorReactions());
            response.addAllRemoteInstanceStatus(masterRpcHandler.getRemoteInstanceRecords());
            response.addAllSlaveStatus(masterRpcHandler.getSlaveRecords());
            Collection<InstanceControllerProtos.MasterInstanceRecord> masterRecords = masterRpcHandler.getMasterInstanceRecords();
            response.addAllMasterInstanceStatuses(masterRecords);

            // Check for local master
            if (masterRpcHandler.getInstance() != null) {
                String myInstanceId = masterRpcHandler.getInstance().getInstanceId();
                for (InstanceControllerProtos.MasterInstanceRecord masterRecord : masterRecords) {
                    if (masterRecord.getInstanceId() != null
                            && masterRecord.getInstanceId().equals(myInstanceId)) {
                        response.setMasterInstanceStatus(masterRecord);
                    }
                }
            }

            // A missing local record is only logged; the response is still returned without an
            // error.
            if (! response.hasMasterInstanceStatus()) {
                logger.warn(
                        "Cannot fetch MasterInstanceRecord for instance: {}",
                        masterRpcHandler.getInstance() == null ? "Unknown" : masterRpcHandler.getInstance().getInstanceId());
            }


            // The last CloudWatch put time lets the handler choose which metrics to return; a null
            // result leaves the metrics field unset.
            InstanceControllerProtos.ClusterMetrics clusterMetrics = masterRpcHandler.getMetrics(request.getLastCloudWatchPutTime());
            if (clusterMetrics != null) {
                response.setMetrics(clusterMetrics);
            }

            response.setShutdownReady(masterRpcHandler.hasPushedCriticalLogsOnAllNodes());
            ApplicationsState applicationsState = masterRpcHandler.getApplicationsState();
            if (applicationsState != null) {
                // Converts between the two enums by constant name; a name missing from the
                // protobuf enum throws IllegalArgumentException, which the catch turns into an
                // errorReason.
                response.setApplicationsState(
                        InstanceControllerProtos.ApplicationsAttempt.ApplicationsState.valueOf(applicationsState.name()));
            }

            // The step queue is added only when exactly one candidate is listed; with zero or
            // several candidates the field stays unset.
            if (request.getCandidatesList().size() == 1) {
                InstanceControllerProtos.QueueRecord.Builder stepQueyeRecord = InstanceControllerProtos.QueueRecord.newBuilder();
                boolean running = false;
                for (InstanceControllerProtos.StepRecord stepRecord : masterRpcHandler.getStepQueue(request.getStepMarkerId())) {
                    if (stepRecord.getState() == InstanceControllerProtos.StepRecord.StepState.RUNNING) {
                        running = true;
                    }
                    stepQueyeRecord.addStep(stepRecord);
                }

                // The queue is RUNNING if at least one step is RUNNING, otherwise WAITING; an
                // empty queue is WAITING.
                stepQueyeRecord
                .setState(running ? InstanceControllerProtos.QueueRecord.QueueState.RUNNING
                        : InstanceControllerProtos.QueueRecord.QueueState.WAITING);

                response.setStepQueue(stepQueyeRecord);
            }

            relayRequest(source, request);
        } catch (Throwable e) {
            logger.error("getStatus failed", e);
            response.setErrorReason(ExceptionUtils.getStackTrace(e));
            return;
        }
        finally {
            done.run(response.build());
        }
    }

    /**
     * Answers with an empty response and does not look up the handler, so it succeeds even before
     * RpcContext has a MasterRpcHandler.
     */
    @Override
    public void ping(RpcController controller, InstanceControllerProtos.PingRequest request,
            RpcCallback<InstanceControllerProtos.PingResponse> done) {
        InstanceControllerProtos.PingResponse.Builder response = InstanceControllerProtos.PingResponse.newBuilder();
        done.run(response.build());
    }

    /**
     * Writes the extra instance data file once. If the file already exists the request is a no-op
     * and the caller still receives a response without an errorReason.
     */
    @Override
    public void setAdditionalConfig(RpcController controller, InstanceControllerProtos.SetAdditionalConfigRequest request,
                                    RpcCallback<InstanceControllerProtos.SetAdditionalConfigResponse> done) {
        InstanceControllerProtos.SetAdditionalConfigResponse.Builder response = InstanceControllerProtos.SetAdditionalConfigResponse.newBuilder();

        logger.info("from: setAdditionalConfig:\n{}", TextFormat.printToString(request).trim());

        try {
            InstanceControllerProtos.ExtraInstanceDataRecord extraInstanceDataRecord = request.getExtraInstanceDataRecord();
            File extraInstanceDataFile = RpcContext.getContext().getApplicationProperties().getExtraInstanceDataFile();

            // The existence check makes the first successful call final: later calls cannot
            // replace the file contents.
            if (extraInstanceDataFile.exists()) {
                logger.info("Extra instance data file already present, not doing anything");
                return;
            }

            convertAndWriteExtraInstanceDataFile(extraInstanceDataRecord, extraInstanceDataFile);

        } catch (Throwable e) {
            logger.error("from: setAdditionalConfig failed", e);
            response.setErrorReason(ExceptionUtils.getStackTrace(e));
            return;
        } finally {
            done.run(response.build());
        }
    }

    /**
     * Create the extra instance data json file
     * using the ExtraInstanceDataRecord received via the
     * {@link #setAdditionalConfig} API.
     * @param extraInstanceDataRecord ExtraInstanceDataRecord
     * @param extraInstanceDataFile Extra Instance Data File Settings
     * @throws IOException if the file cannot be written or moved
     */
    private void convertAndWriteExtraInstanceDataFile(
            InstanceControllerProtos.ExtraInstanceDataRecord extraInstanceDataRecord,
            File extraInstanceDataFile) throws IOException {

        // Convert the record to a pojo and write it into the file.
        ExtraInstanceData extraInstanceData =
                ExtraInstanceData.convertFromRecord(extraInstanceDataRecord);
        // The flag is taken from EC2 metadata at write time instead of from the request record.
        extraInstanceData.hasIAMInstanceProfile =
                RpcContext.getContext().getEc2Metadata().hasInstanceProfile();

        Gson gson = new Gson();

        // Writing to a sibling .tmp file first means the final path is only created after
        // serialization and the write have both succeeded, so a failed attempt leaves no file and
        // a later call can try again.
        File tempFile = new File(extraInstanceDataFile.getPath() + ".tmp");

        FileUtils.write(tempFile, gson.toJson(extraInstanceData));

        // Commons IO moveFile throws if the destination already exists, which the existence check
        // in setAdditionalConfig normally rules out.
        FileUtils.moveFile(tempFile, extraInstanceDataFile);

        logger.info("Created extra instance data file through setAdditionalConfig API");
    }

    /**
     * Stores the signed policies and relays the request. The relay sits in finally after the
     * callback, so it runs after the caller has its response and also when storing the policies
     * failed.
     */
    @Override
    public void setSignedPolicy(
            RpcController controller, InstanceControllerProtos.SetSignedPolicyRequest request,
            RpcCallback<InstanceControllerProtos.SetSignedPolicyResponse> done) {

        InstanceControllerProtos.SetSignedPolicyResponse.Builder response = InstanceControllerProtos.SetSignedPolicyResponse.newBuilder();
        MasterRpcHandler masterRpcHandler = getMasterRpcHandler();

        String source = extractSource(request.getPeerInstanceId());
        logger.info("from: {} setSignedPolicy", source);

        try {
            masterRpcHandler.setSignedPolicies(request.getPolicyList());
        } catch (Throwable e) {
            logger.error("from: {} setSignedPolicy failed", source, e);
            response.setErrorReason(ExceptionUtils.getStackTrace(e));
            return;
        }
        finally {
            done.run(response.build());
            relayRequest(source, request);
        }
    }

    /**
     * Stores debugging signed policies; unlike the other handlers it does not read a peer instance
     * ID from the request.
     */
    @Override
    public void setDebuggingSignedPolicy(RpcController controller,
            InstanceControllerProtos.SetDebuggingSignedPolicyRequest request,
            RpcCallback<InstanceControllerProtos.SetDebuggingSignedPolicyResponse> done) {
        InstanceControllerProtos.SetDebuggingSignedPolicyResponse.Builder response = InstanceControllerProtos.SetDebuggingSignedPolicyResponse.newBuilder();
        MasterRpcHandler masterRpcHandler = getMasterRpcHandler();

        logger.info(" Setting DebuggingSignedPolicy");

        try {
            masterRpcHandler.setDebuggingSignedPolicies(request.getPolicyList());
        } catch (Throwable e) {
            logger.error("setDebuggingSignedPolicy failed", e);
            response.setErrorReason(ExceptionUtils.getStackTrace(e));
            return;
        }
        finally {
            done.run(response.build());
            relayRequest(null, request);
        }
    }

    /**
     * Shuts the local master down through the handler, then relays the shutdown in finally after
     * answering, also when the local shutdown threw.
     */
    @Override
    public void shutdown(RpcController controller, InstanceControllerProtos.ShutdownRequest request,
            RpcCallback<InstanceControllerProtos.ShutdownResponse> done) {
        InstanceControllerProtos.ShutdownResponse.Builder response = InstanceControllerProtos.ShutdownResponse.newBuilder();
        MasterRpcHandler masterRpcHandler = getMasterRpcHandler();

        String source = extractSource(request.getPeerInstanceId());
        logger.info("from: {} shutdown", source);

        try {
            masterRpcHandler.shutdown();
        } catch (Throwable e) {
            logger.error("from: {} shutdown failed", source, e);
            response.setErrorReason(ExceptionUtils.getStackTrace(e));
            return;
        }
        finally {
            done.run(response.build());
            relayRequest(source, request);
        }
    }

    /**
     * Returns the step queue and marker step ID, either locally or from the step-runner instance,
     * using the same routing as addSteps.
     */
    @Override
    public void getStepsStatus(
            RpcController controller, InstanceControllerProtos.GetStepsStatusRequest request,
            RpcCallback<InstanceControllerProtos.GetStepsStatusResponse> done) {

        InstanceControllerProtos.GetStepsStatusResponse.Builder response = InstanceControllerProtos.GetStepsStatusResponse.newBuilder();

        MasterRpcHandler masterRpcHandler = getMasterRpcHandler();
        PeerManager peerManager = getPeerManager();

        String source = extractSource(request.getPeerInstanceId());
        logger.info("from: {} getStepsStatus:\n{}", source, TextFormat.printToString(request).trim());

        try {
            String stepRunnerInstance = getStepRunnerInstanceId();
            if (peerManager != null && !peerManager.getInstanceId().equals(stepRunnerInstance)) {
              /* The master steps will be relayed to the primary steprunner instance */
              GeneratedMessage relayResponse = relayStepsRequest(stepRunnerInstance, request);
              response.mergeFrom((InstanceControllerProtos.GetStepsStatusResponse) relayResponse);
            } else {
              // The request's marker step ID decides which steps the handler returns, as in the
              // step queue built by getStatus.
              response.addAllSteps(masterRpcHandler.getStepQueue(request.getMarkerStepId()));
              InstanceControllerProtos.StepRunnerMetadata stepRunnerMetaData = masterRpcHandler.getStepRunnerMetadata();
              // The marker is copied from the step runner metadata only when it is non-empty;
              // otherwise the field stays unset.
              if (stepRunnerMetaData != null) {
                  String markerStepId = stepRunnerMetaData.getMarkerStepId();
                  if (!StringUtils.isNullOrEmpty(markerStepId)) {
                      response.setMarkerStepId(markerStepId);
                  }
              }
            }
        } catch (Exception e) {
            // Only Exception is caught here, and it is not put into errorReason: finally sends the
            // response built so far, then the wrapped RuntimeException propagates out of the
            // method.
            logger.error("Failed to fetch step status", e);
            throw new RuntimeException(e);
        } finally {
            done.run(response.build());
        }
    }

    /**
     * Throws NullPointerException with the given message when RpcContext has no handler yet. Most
     * handlers call this before their try block, so that exception propagates out of the handler
     * instead of becoming an errorReason.
     */
    private MasterRpcHandler getMasterRpcHandler() {
        // Helper function to encapsulate the call to RpcContext #getMasterRpcHandler.
        MasterRpcHandler masterRpcHandler = RpcContext.getMasterRpcHandler();
        Preconditions.checkNotNull(masterRpcHandler, "Cluster may not be initialized completely, masterRpcHandler is null");
        return masterRpcHandler;
    }

    /**
     * May return null, for example with a single master, so every caller checks for null before
     * using the PeerManager.
     */
    private PeerManager getPeerManager() {
        // Helper function to encapsulate the call to RpcContext #getPeerManager.
        return RpcContext.getPeerManager();
    }
}
