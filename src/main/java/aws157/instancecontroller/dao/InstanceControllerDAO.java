package aws157.instancecontroller.dao;

import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.DebuggingSignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupFailReason;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.NodeProvisionCheckinRecord;
import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.master.model.StepEntity;

import java.util.List;
import java.util.Map;

/**
 * InstanceControllerDAO.
 */
public interface InstanceControllerDAO {
  /**
   * Fetches local instance state with version change
   *
   * @return local instance state
   */
  public LocalInstanceState fetchLocalInstanceStateWithVersionChange();

  /**
   * Fetches local instance state
   *
   * @return local instance state
   */
  public LocalInstanceState fetchLocalInstanceState();

  /**
   * Sets local instance startup state to BA Completed
   */
  public void setLocalStartupStateBACompleted();

  /**
   * Sets local instance startup state to Completed
   */
  public void setLocalStartupStateCompleted();

  /**
   * Sets local instance startup state to failed
   */
  public void setLocalStartupStateFailed(
    LocalStartupFailReason reason, InstanceStatusMessage instanceStatusMessage);

  /**
   * Sets the completed bootstrap action index
   */
  public void setBootstrapActionCompleted(int bootstrapActionIndex);

  /**
   * Returns the current boostrap action index
   *
   * @return bootstrap action index
   */
  public int getBootstrapActionCompleted();

  /**
   * Sets system action index
   */
  public void setSystemActionCompleted(int systemActionIndex);

  /**
   * Returns system action index
   *
   * @return system action index
   */
  public int getSystemActionCompleted();

  /**
   * Sets the node provisioning checkin record
   *
   * @param status
   * @param type
   * @param failureReason
   */
  public void setNodeProvisionCheckinRecord(
    NodeProvisionCheckinRecord.Status status,
    String type,
    NodeProvisionCheckinRecord.FailureReason failureReason);

  /**
   * Sets instance state
   */
  public void setInstanceState(InstanceState instanceState);

  /**
   * Updates instanceGroup configuration table
   *
   * @param instanceGroupConfigurations
   */
  public void updateInstanceGroupConfigTable(
    List<InstanceGroupConfiguration> instanceGroupConfigurations);

  /**
   * Fetches all instance group configurations
   *
   * @return all instance group configurations
   */
  public List<InstanceGroupConfiguration> getAllInstanceGroupConfigurations();

  /**
   * Fetches signed policy by policy type
   *
   * @param type
   * @return policy for the given type
   */
  public SignedPolicy getSignedPolicy(SignedPolicy.Type type);

  /**
   * Fetches all signed policies
   *
   * @return all signed policies
   */
  public List<SignedPolicy> getAllSignedPolicies();

  /**
   * Saves signed policies
   *
   * @param signedPolicies
   */
  public void saveSignedPolicies(List<SignedPolicy> signedPolicies);

  /**
   * Fetches debugging signed policies
   *
   * @return debugging signed policies
   */
  public List<DebuggingSignedPolicy> getAllDebuggingSignedPolicies();

  /**
   * Saves debugging signed policies
   *
   * @param signedDebuggingPolicies
   */
  public void saveDebuggingSignedPolicies(
    List<DebuggingSignedPolicy> signedDebuggingPolicies);

  /**
   * Sets local state store value
   *
   * @param key
   * @param value
   */
  public void setLocalStateStoreValue(String key, byte[] value);

  /**
   * Fetches local state store value
   *
   * @param key
   * @return local state store value for the key
   */
  public byte[] getLocalStateStoreValue(String key);

  /**
   * Adds steps
   *
   * @param steps
   * @return added steps count
   */
  public int addSteps(List<Step> steps);

  /**
   * Adds cancelled steps
   *
   * @param steps
   * @return added cancelled steps count
   */
  public int addCancelledSteps(List<Step> steps, List<String> record);

  /**
   * Fetches steps status
   *
   * @param markerStepId
   * @return step records after markerStepId
   */
  public List<StepRecord> getStepsStatus(String markerStepId);

  /**
   * Initializes remote instance state
   *
   * @param instanceId
   * @param instanceGroupId
   * @param role
   * @param state
   */
  public void initializeRemoteInstanceState(
    String instanceId, String instanceGroupId, String role,
    LocalStartupState state);

  /**
   * Creates slave record
   *
   * @param instanceId
   * @param instanceGroupId
   * @param processState
   * @return slave record
   */
  public SlaveRecord createSlaveRecord(
    String instanceId, String instanceGroupId,
    SlaveRecord.SlaveState processState);

  /**
   * Updates slave record
   *
   * @param slaveRecord
   */
  public void updateSlaveRecord(SlaveRecord slaveRecord);

  /**
   * Fetches remote instance state
   *
   * @param instanceId
   * @return remote instance state
   */
  public RemoteInstanceState getRemoteInstanceState(String instanceId);

  /**
   * Updates slave instance records
   *
   * @param instanceId
   * @param instanceGroupId
   * @param role
   * @param commonInstanceRecord
   */
  public void updateSlaveInstanceRecords(
    String instanceId, String instanceGroupId, String role,
    CommonInstanceRecord commonInstanceRecord);


  /**
   * Sets doShutDown flag
   */
  public void setDoShutDown();

  /**
   * Updates instance termination time
   *
   * @param time
   */
  public void updateTerminationTime(long time);

  /**
   * Updates instance termination time
   *
   * @param instanceId
   * @param time
   */
  public void updateTerminationTime(String instanceId, long time);

  /**
   * Fetches all slave records
   *
   * @return all slave records
   */
  public Map<String, SlaveRecord> fetchAllSlaveRecords();

  /**
   * Fetches all steps
   *
   * @return all steps
   */
  public List<StepEntity> fetchAllSteps();

  /**
   * Fetches all Steps with offset and limit
   *
   * @return list of steps
   */
  public List<StepEntity> fetchAllSteps(int offset, int limit);

  /**
   * Fetches step by ids
   *
   * @param stepIds
   * @return list of steps for the steps Id's
   */
  public List<StepEntity> fetchStepsByIds(List<String> stepIds);

  /**
   * Fetches remote instance state records
   *
   * @return Map of instanceId to RemoteInstanceState
   */
  public Map<String, RemoteInstanceState> fetchAllRemoteInstanceState();

  /**
   * Deletes slave records
   *
   * @param instanceIds
   */
  public void deleteSlaveRecords(List<String> instanceIds);

  /**
   * Deletes remote instance state records
   *
   * @param instanceIds
   */
  public void deleteRemoteInstanceStateRecords(
    List<String> instanceIds);

  /**
   * Updates instance joint state
   *
   * @param instanceId
   * @param jointState
   * @param lastUpdateTime
   */
  public void updateInstanceJointState(
    String instanceId, CommonInstanceRecord.InstanceJointState jointState,
    long lastUpdateTime);

  /**
   * saves componentInstanceAttempt record
   * @param componentInstanceAttempts
   */
  public void saveComponentInstanceAttempt(
    ComponentInstanceAttempt componentInstanceAttempts);

  /**
   * Fetches all component installation attempt records
   *
   * @return all component installation attempt records
   */
  public List<ComponentInstanceAttempt> fetchAllComponentInstanceAttempts();

  /**
   * Removes all component installation attempt records
   */
  public void removeAllComponentInstanceAttempts();

  /**
   * Takes a step based on the executor ID
   *
   * @param executorId
   * @return assigned step
   */
  public StepEntity takeStep(int executorId);

  /**
   * Updates in memory StepEntity to DB
   *
   * @param assignedStep
   */
  public void updateStep(StepEntity assignedStep);

  /**
   * Cancels pending steps
   *
   * @return cancelled steps
   */
  public List<String> cancelPendingSteps();

  /**
   * Deletes steps
   *
   * @param stepIds
   */
  public int deleteSteps(List<String> stepIds);

  /**
   * Deletes all steps
   */
  public int deleteAllSteps();

  /**
   * Deletes all steps up to marker step id
   *
   * @param markerStepId
   * @return deleted steps
   */
  public List<String> deleteUptoMarkerStep(String markerStepId);

  /**
   * Put key value to the store
   * @param key
   * @param value
   */
  public void put(String key, byte[] value);

  /**
   * Get value for a given key from the store
   * @param key
   */
  public byte[] get(String key);

  /**
   * Updating applications configuration in DB
   * @param applicationsConfiguration
   */
  public void updateApplicationsConfiguration(
      ApplicationsConfiguration applicationsConfiguration);

  /**
   * Fetching applications configuration from DB
   */
  public ApplicationsConfiguration getApplicationsConfiguration();


  /**
   * Records that the log pusher is done. No method in this interface clears this flag.
   */
  public void setLogPusherDone();
}
