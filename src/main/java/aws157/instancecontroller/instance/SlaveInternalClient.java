package aws157.instancecontroller.instance;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.annotation.Idempotent;

import java.util.Collection;

public interface SlaveInternalClient {
  /**
   * Gets the configuration for the instance with specified name and version.
   *
   * @param remoteInstanceId the id of the instance to be checked
   * @param configurationName the name of the configuration
   * @param version the version of the configuration to be retrieved
   * @return the configuration in the response
   */
  @Idempotent
  InstanceControllerProtos.GetRemoteInstanceConfigurationResponse getRemoteInstanceConfiguration(String remoteInstanceId, String configurationName, String version);

  /**
   * Updates monitor status of the remote instance
   * @return the response of the update
   */
  @Idempotent
  InstanceControllerProtos.UpdateRemoteInstanceStateResponse updateRemoteInstanceState(String remoteInstanceId, InstanceControllerProtos.CommonInstanceRecord commonInstanceRecord, String status, String error, long reportedAt, Collection<InstanceControllerProtos.MonitorMetric> metrics);

  /**
   * Test the connection to the slave instance.
   */
  @Idempotent
  void ping();
}
