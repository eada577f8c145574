/*
 * Only provisioning does work here. provision builds per-attempt paths from the application
 * properties, a ScriptRunner with S3 access and a BigTopComponentsExecutor, then runs the
 * provisioning command for the given component ids. reprovision repeats the same steps. setup,
 * update, start, stop, restart and reconfigure have empty bodies, so configuration changes and
 * component lifecycle are not acted on.
 */
package aws157.instancecontroller.distribution.bigtop;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.distribution.api.DistributionProtocol;
import aws157.instancecontroller.instance.manager.ScriptRunner;
import aws157.instancecontroller.util.S3Wrapper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigTopDistributionProtocol implements DistributionProtocol {
    private static Logger log = LoggerFactory.getLogger(BigTopDistributionProtocol.class);

    @Override
    public void setup(Context ctx,
                           ApplicationsAllocation config,
                           InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration) throws IOException {
    }

    @Override
    public void update(Context ctx,
                       ApplicationsAllocation config,
                       InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration) throws IOException {
    }

    @Override
    public void provision(Context ctx,
                          ApplicationsAllocation config,
                          String attemptId,
                          List<String> componentIds) throws Exception {
        // A fresh S3 client and runner are created on every call; nothing is kept between
        // attempts.
        S3Wrapper s3 = S3Wrapper.createInstance(ctx, true);

        File provisionNodeCommandPath = new File(ctx.getApplicationProperties().getProvisionNodeCommandPath());
        File provisionNodeWorkPath = new File(ctx.getApplicationProperties().getProvisionNodeWorkPath());
        // Logs go in a subdirectory named by the attempt id, e.g. attempt "a1" under log path L
        // writes to L/a1, so separate attempts keep their output apart.
        File provisionNodeLogPath = new File(ctx.getApplicationProperties().getProvisionNodeLogPath(), attemptId);

        ScriptRunner scriptRunner = new ScriptRunner(s3, provisionNodeWorkPath, provisionNodeLogPath,
                InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource.PROVISION_NODE);
        BigTopComponentsExecutor provisionComponentsRunner = new BigTopComponentsExecutor(scriptRunner,
                provisionNodeCommandPath);
        // Failures surface as BigTopComponentsExecutorException, or as RuntimeException for an
        // empty id list.
        provisionComponentsRunner.provisionComponents(componentIds);
    }

    @Override
    public void reprovision(Context ctx,
                            ApplicationsAllocation config,
                            String nodeName,
                            List<String> componentIds) throws IOException, Exception {
        // Reprovisioning runs exactly the provisioning steps; the parameter named nodeName is used
        // as the attempt id for the log directory.
        provision(ctx, config, nodeName, componentIds);
    }

    @Override
    public void start(Context ctx, String componentName) throws Exception {
    }

    @Override
    public void stop(Context ctx, String componentName) throws Exception {
    }

    @Override
    public void restart(Context ctx, String componentName) throws Exception {
    }

    @Override
    public void reconfigure(Context ctx, String componentName) throws Exception {
    }
}
