package aws157.instancecontroller.distribution.api;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;

import java.io.IOException;
import java.util.List;

/**
 * InstanceController will call methods in this interface for either
 * initial setup or updating the operation and state for the
 * components running on it.
 */
public interface DistributionProtocol {
    /**
     * Intended to be called with configuration updates that will need
     * to be processed into the configuration that app components need
     * to run.
     *
     * @param ctx           Context object for this InstanceController.
     * @param config        The new app configuration for this node.
     * @param nodeConfig  The new node configuration for this node.
     */
    public void setup(Context ctx,
                      ApplicationsAllocation config,
                      InstanceControllerProtos.InstanceGroupConfiguration nodeConfig) throws IOException;

    /**
     * Intended to be called with updates for the specified node.
     *
     * @param ctx           Context object for this InstanceController.
     * @param config        The new app configuration for this node.
     * @param nodeConfig  The new node configuration for this node.
     */
    public void update(Context ctx,
                       ApplicationsAllocation config,
                       InstanceControllerProtos.InstanceGroupConfiguration nodeConfig) throws IOException;

    /**
     * Intended to be called to provision a set of components on this node.
     *
     * @param ctx           Context object for this InstanceController.
     * @param config        The new app configuration for this node.
     * @param attemptId     The id of this provisioning attempt.
     * @param componentIds  Components to provision.
     */
    public void provision(Context ctx,
                          ApplicationsAllocation config,
                          String attemptId,
                          List<String> componentIds) throws IOException, Exception;

    /**
     * This is for when the node is already provisioned but a new
     * configuration needs to be applied.
     *
     * @param ctx           Context object for this InstanceController.
     * @param config        The new app configuration for this node.
     * @param attemptId     The id of this provisioning attempt.
     * @param componentIds  Components to provision.
     */
    public void reprovision(Context ctx,
                            ApplicationsAllocation config,
                            String attemptId,
                            List<String> componentIds) throws IOException, Exception;

    /**
     * Start processing requests.
     *
     * @param ctx           Context object for this InstanceController.
     * @param componentName Component to start.
     */
    public void start(Context ctx, String componentName) throws Exception;

    /**
     * Stop processing requests.
     *
     * @param ctx           Context object for this InstanceController.
     * @param componentName Component to stop.
     */
    public void stop(Context ctx, String componentName) throws Exception;

    /**
     * Stop and start again.
     *
     * @param ctx           Context object for this InstanceController.
     * @param componentName Component to restart.
     */
    public void restart(Context ctx, String componentName) throws Exception;

    /**
     * Refresh configuration without any start/stop.
     *
     * @param ctx           Context object for this InstanceController.
     * @param componentName Component to reconfigure.
     */
    public void reconfigure(Context ctx, String componentName) throws Exception;
}
