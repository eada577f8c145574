/*
 * Diagnostic read-only endpoints under /status, for inspecting controller state on a node. Most
 * handlers first check the user data's isMaster flag and return a plain explanatory string on
 * other nodes. On a master they pull records from the StateStore, Coordinator, MasterRpcHandler or
 * DAO obtained through RpcContext. Protobuf-backed records are rendered as JSON with JsonFormat,
 * and the static pretty-printing Gson both re-indents that JSON and serialises the ClusterStatus
 * snapshot built by buildClusterStatus. Failures such as an unready store are reported as text in
 * the response body rather than as HTTP errors.
 */
package aws157.instancecontroller.instance.rest.v1;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAction;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAttempt;
import aws157.instancecontroller.common.record.impl.pb.ApplicationsActionPBImpl;
import aws157.instancecontroller.common.record.impl.pb.ApplicationsAttemptPBImpl;
import aws157.instancecontroller.common.record.impl.pb.ComponentInstanceAttemptPBImpl;
import aws157.instancecontroller.common.record.impl.pb.InstanceAttemptPBImpl;
import aws157.instancecontroller.coordinator.Coordinator;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.instance.manager.MasterRpcHandler;
import aws157.instancecontroller.instance.rest.model.ClusterStatus;
import aws157.instancecontroller.master.RpcContext;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.statestore.StateStore;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.googlecode.protobuf.format.JsonFormat;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/status")
public class Status {

  /**
   * Shared by every request. It pretty-prints both the ClusterStatus object and JSON re-parsed in
   * prettify.
   */
  static Gson gson = new GsonBuilder().setPrettyPrinting().create();

  @GET
  @Path("/cluster")
  @Produces("application/json")
  public String getClusterStatus() throws Exception {
    // Errors inside the master-side lookups are caught by buildClusterStatus and returned in the
    // message field, so this usually yields a JSON body even when parts of the state can't be
    // read.
    ClusterStatus clusterStatus = buildClusterStatus();
    return gson.toJson(clusterStatus);
  }

  @GET
  @Path("/action/masters")
  @Produces("application/json")
  public String getMasterApplicationsAction(@QueryParam("fmt") @DefaultValue("plain") String fmt)
      throws Exception {
    // Stays null when the store isn't ready or holds no action. The check after the readiness
    // block turns both cases into one failure message.
    String response = null;
    if (UserDataProvider.getUserData().isMaster) {
      StateStore stateStore = RpcContext.getStateStore();
      if (stateStore.isReady()) {
        ApplicationsAction applicationsAction = stateStore.getApplicationsActionForMaster();
        if (applicationsAction != null) {
          // fmt=pretty re-indents the JSON, and fmt=proto returns the record's toString. Any other
          // value, including the default "plain" and unknown values like fmt=xml, gives compact
          // JSON.
          if ("pretty".equals(fmt)) {
            response = prettify(
                JsonFormat.printToString(((ApplicationsActionPBImpl) applicationsAction).getProto()));
          } else if ("proto".equals(fmt)) {
            response = applicationsAction.toString();
          } else {
            response = JsonFormat.printToString(((ApplicationsActionPBImpl) applicationsAction).getProto());
          }
        }
      }
      if (response == null) {
        response = "Failed to fetch ApplicationsAction";
      }
    } else {
      response = "ApplicationsAction is not available on slaves";
    }
    return response;
  }

  String prettify(String json) {
    // Null or empty input is returned untouched, because parsing it would not yield a JSON tree to
    // print.
    if (Strings.isNullOrEmpty(json)) {
      return json;
    }
    JsonParser jp = new JsonParser();
    // Parsing into a generic JSON tree and writing it back through the pretty-printing Gson adds
    // indentation and line breaks without needing the record's class.
    return gson.toJson(jp.parse(json));
  }

  @GET
  @Path("/action/slaves")
  @Produces("application/json")
  public String getSlaveApplicationsAction(@QueryParam("fmt") @DefaultValue("plain") String fmt)
      throws Exception {
    String response = null;
    // Slave actions are also read from the store only on a master, so this handler answers
    // non-masters with the same refusal as the master variant.
    if (UserDataProvider.getUserData().isMaster) {
      StateStore stateStore = RpcContext.getStateStore();
      if (stateStore.isReady()) {
        // Same format handling as the master variant; only the store getter differs.
        ApplicationsAction applicationsAction = stateStore.getApplicationsActionForSlave();
        if (applicationsAction != null) {
          if ("pretty".equals(fmt)) {
            response = prettify(
                JsonFormat.printToString(((ApplicationsActionPBImpl) applicationsAction).getProto()));
          } else if ("proto".equals(fmt)) {
            response = applicationsAction.toString();
          } else {
            response = JsonFormat.printToString(((ApplicationsActionPBImpl) applicationsAction).getProto());
          }
        }
      }
      if (response == null) {
        response = "Failed to fetch ApplicationsAction";
      }
    } else {
      response = "ApplicationsAction is not available on slaves";
    }
    return response;
  }


  @GET
  @Path("/attempt/applications")
  @Produces("application/json")
  public String getApplicationsAttempt(@QueryParam("fmt") @DefaultValue("plain") String fmt)
      throws Exception {
    String response = null;
    if (UserDataProvider.getUserData().isMaster) {
      StateStore stateStore = RpcContext.getStateStore();
      if (stateStore.isReady()) {
        // The attempt follows the same three-way fmt rendering and the same ClassCastException
        // rule for non-protobuf implementations.
        ApplicationsAttempt applicationsAttempt = stateStore.getApplicationsAttempt();
        if (applicationsAttempt != null) {
          if ("pretty".equals(fmt)) {
            response = prettify(
                JsonFormat.printToString(((ApplicationsAttemptPBImpl) applicationsAttempt).getProto()));
          } else if ("proto".equals(fmt)) {
            response = applicationsAttempt.toString();
          } else {
            response = JsonFormat.printToString(((ApplicationsAttemptPBImpl) applicationsAttempt).getProto());
          }
        }
      }
      if (response == null) {
        response = "Failed to fetch ApplicationsAttempt";
      }
    } else {
      response = "ApplicationsAttempt is not available on slaves";
    }
    return response;
  }

  @GET
  @Path("/attempt/instances")
  @Produces("application/json")
  public String getComponentInstanceAttempt() throws Exception {
    String response = null;
    if (UserDataProvider.getUserData().isMaster) {
      StateStore stateStore = RpcContext.getStateStore();
      if (stateStore.isReady()) {
        List<InstanceAttempt> instanceAttempts = stateStore.getCandidateInstanceAttempts();
        // A null or empty candidate list leaves response null, so it gets the same failure text as
        // an unready store.
        if (instanceAttempts != null && !instanceAttempts.isEmpty()) {
          StringBuilder sb = new StringBuilder();
          sb.append("InstanceAttempts: \n");
          for (InstanceAttempt instanceAttempt : instanceAttempts) {
            // Each attempt is pretty-printed and followed by a newline, so every entry starts on
            // its own line after the header.
            sb.append(prettify(
                JsonFormat.printToString(((InstanceAttemptPBImpl) instanceAttempt).getProto())))
                .append("\n");
          }
          response = sb.toString();
        }
      }
      if (response == null) {
        response = "Failed to fetch InstanceAttempts";
      }
    } else {
      response = "InstanceAttempts are not available on slaves";
    }
    return response;
  }

  @GET
  @Path("/attempt/local")
  @Produces("application/json")
  public String getLocalComponentInstanceAttempt() throws Exception {
    String response;
    if (UserDataProvider.getUserData().isMaster) {
      // Read straight from the local DAO with no StateStore readiness check. The entries are
      // printed as compact JSON, one per line.
      List<ComponentInstanceAttempt> componentInstanceAttempts =
          RpcContext.getIcDao().fetchAllComponentInstanceAttempts();
      if (componentInstanceAttempts != null && !componentInstanceAttempts.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        sb.append("Local ComponentInstanceAttempts: \n");
        for (ComponentInstanceAttempt componentInstanceAttempt : componentInstanceAttempts) {
          sb.append(JsonFormat.printToString(
              ((ComponentInstanceAttemptPBImpl) componentInstanceAttempt).getProto()))
              .append("\n");
        }
        response = sb.toString();
      } else {
        response = "Local ComponentInstanceAttempts are empty";
      }
    } else {
      response = "Local ComponentInstanceAttempts are not available on slaves";
    }
    return response;
  }

  @GET
  @Path("/record/masters")
  @Produces("application/json")
  public String getMasterInstanceStates() throws Exception {
    String response;
    if (UserDataProvider.getUserData().isMaster) {
      Coordinator coordinator = RpcContext.getCoordinator();
      // Unlike the StateStore handlers, this one keeps two cases apart: a coordinator that isn't
      // ready, and a ready coordinator with no records.
      if (coordinator.isReady()) {
        Collection<InstanceControllerProtos.MasterInstanceRecord> masterInstanceRecords =
            coordinator.getMasterInstanceRecords();
        if (masterInstanceRecords != null && !masterInstanceRecords.isEmpty()) {
          StringBuilder sb = new StringBuilder();
          sb.append("MasterInstanceRecords:\n");
          for (InstanceControllerProtos.MasterInstanceRecord masterInstanceRecord : masterInstanceRecords) {
            // The records are already protobuf messages, so JsonFormat prints them without any
            // PBImpl unwrapping.
            sb.append(JsonFormat.printToString(masterInstanceRecord)).append("\n");
          }
          response = sb.toString();
        } else {
          response = "MasterInstanceRecords are empty";
        }
      } else {
        response = "No MasterInstanceRecords are available";
      }
    } else {
      response = "MasterInstanceRecords are not available on slaves";
    }
    return response;
  }

  @GET
  @Path("/record/slaves")
  @Produces("application/json")
  public String getRemoteInstanceStates() throws Exception {
    String response;
    if (UserDataProvider.getUserData().isMaster) {
      InstanceControllerDAO doa = RpcContext.getIcDao();
      Map<String, RemoteInstanceState> map = doa.fetchAllRemoteInstanceState();
      if (map != null && !map.isEmpty()) {
        // Only the map values are output, one per line via their toString; the map keys are
        // dropped.
        response = Joiner.on("\n").join(map.values());
      } else {
        response = "No RemoteInstanceStates are available";
      }
    } else {
      response = "RemoteInstanceStates are not available on slaves";
    }
    return response;
  }

  /**
   * Fills a ClusterStatus in stages: identity first, then candidates, instance states, coordinator
   * view and StateStore view. Fields whose source is missing or not ready stay unset or get the
   * "unknown" placeholder.
   */
  ClusterStatus buildClusterStatus() {
    ClusterStatus status = new ClusterStatus();
    Context context = RpcContext.getContext();
    // The identity fields are set before the try block. An exception from the context or the
    // metadata propagates to the caller instead of landing in the message field.
    status.setInstanceId(context.getEc2Metadata().getInstanceId());
    status.setPrivateDnsName(context.getEc2Metadata().getPrivateDnsName());
    try {
      if (UserDataProvider.getUserData().isMaster) {
        status.setMaster(true);
        MasterRpcHandler masterRpcHandler = RpcContext.getMasterRpcHandler();
        List<Instance> candidates = masterRpcHandler.getCandidates();
        if (candidates != null && !candidates.isEmpty()) {
          List<String> candidateList = Lists.newArrayList();
          // Each candidate becomes "id, instanceId, privateDnsName". For example, id 2 with
          // instance i-1 and host h1 gives "2, i-1, h1".
          for (Instance instance : candidates) {
            candidateList.add(String.format("%s, %s, %s", instance.getId(),
                instance.getInstanceId(), instance.getPrivateDnsName()));
          }
          status.setCandidates(candidateList);
        }
        // A null enum state is reported as "unknown" rather than calling name() on null.
        status.setInstanceState(
            masterRpcHandler.getInstanceState() == null ? "unknown" : masterRpcHandler
                .getInstanceState().name());
        // Both the local state object and its inner state can be null; either case gives
        // "unknown".
        status
            .setLocalStartupState(
                masterRpcHandler.getLocalInstanceState() == null
                    || masterRpcHandler.getLocalInstanceState().getInstanceState() == null ? "unknown"
                    : masterRpcHandler.getLocalInstanceState().getInstanceState().name());
        Coordinator coordinator = RpcContext.getCoordinator();
        // The HA state and active masters are only queried when the coordinator is ready;
        // otherwise only the readiness flag is recorded.
        if (coordinator.isReady()) {
          status.setCoordinatorReady(true);
          status.setHaState(
              coordinator.getHAState() == null ? "unknown" : coordinator.getHAState().name());
          List<Instance> activeMasters = coordinator.getActiveInstances();
          if (activeMasters != null && !activeMasters.isEmpty()) {
            List<String> masterList = Lists.newArrayList();
            for (Instance instance : activeMasters) {
              // Active masters add the instance state as a fourth comma-separated field after the
              // three used for candidates.
              masterList.add(String.format("%s, %s, %s, %s", instance.getId(),
                  instance.getInstanceId(), instance.getPrivateDnsName(),
                  instance.getState()));
            }
            status.setActiveMasters(masterList);
          }
        } else {
          status.setCoordinatorReady(false);
        }
        StateStore stateStore = RpcContext.getStateStore();
        if (stateStore.isReady()) {
          status.setStateStoreReady(true);
          // The leader fields stay unset when the store has no leader.
          Instance instance = stateStore.getLeader();
          if (instance != null) {
            status.setLeaderInstanceId(instance.getInstanceId());
            status.setLeaderDnsName(instance.getPrivateDnsName());
          }
          ApplicationsAction applicationsAction = stateStore.getApplicationsActionForMaster();
          // The config version comes from the master action, and the apps version below comes from
          // the attempt. The two are reported separately, so a difference between them is visible.
          if (applicationsAction != null && applicationsAction.getApplicationsConfiguration() != null) {
            status.setInstanceConfigVersion(applicationsAction.getApplicationsConfiguration()
                .getVersion());
          }
          ApplicationsAttempt applicationsAttempt = stateStore.getApplicationsAttempt();
          // An attempt with a null state is skipped entirely, including its version and server
          // attempts.
          if (applicationsAttempt != null && applicationsAttempt.getState() != null) {
            status.setApplicationState(applicationsAttempt.getState().name());
            if (applicationsAttempt.getApplicationsConfiguration() != null) {
              status.setAppsVersion(applicationsAttempt.getApplicationsConfiguration()
                  .getVersion());
            }
            List<ComponentInstanceAttempt> serverAttempts =
                applicationsAttempt.getServerComponentAttempts();
            if (serverAttempts != null && !serverAttempts.isEmpty()) {
              List<String> serverAttemptList = Lists.newArrayList();
              for (ComponentInstanceAttempt componentInstanceAttempt : serverAttempts) {
                // Each server attempt becomes one brace-wrapped line of name, instance, id, state,
                // version and timestamp.
                serverAttemptList.add(String.format(
                    "{name: %s, instance: %s, id: %s, state: %s, version: %d, timestamp: %d}",
                    componentInstanceAttempt.getComponentInstanceAttemptId().getName(),
                    componentInstanceAttempt.getComponentInstanceAttemptId().getInstanceId(),
                    componentInstanceAttempt.getComponentInstanceAttemptId().getId(),
                    componentInstanceAttempt.getState(), componentInstanceAttempt.getVersion(),
                    componentInstanceAttempt.getTimestamp()));
              }
              status.setServerAttempts(serverAttemptList);
            }
          }
        } else {
          status.setStateStoreReady(false);
        }
      } else {
        status.setMaster(false);
      }
    } catch (Exception e) {
      // Any failure after the identity fields keeps everything set so far and adds the exception
      // message, so the snapshot is partial but still returned.
      status.setMessage(e.getMessage());
    }
    return status;
  }
}
