/*
 * Runs the provision-node command through a ScriptRunner, which takes its working directory and
 * log directory from ApplicationProperties. Each run is tagged with a fresh random UUID and
 * reported with the PROVISION_NODE status source. Repository provisioning is on unless user data
 * turns it off. When it is off, the invoker passes an extra flag that tells the command to skip
 * it.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.instance.manager.ScriptRunner;
import aws157.instancecontroller.util.S3Wrapper;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of NodeProvisionerInvoker.
 * This invoker runs provision-node from the configured command path.
 */
final class DefaultNodeProvisionerInvoker implements NodeProvisionerInvoker {
    private static Logger log = LoggerFactory.getLogger(DefaultNodeProvisionerInvoker.class);

    /**
     * Built by the production constructor or injected by the test constructor; invoke only calls
     * runScript on it.
     */
    private ScriptRunner scriptRunner;
    private File commandPath;
    /**
     * True unless user data sets appsRepoProvisionedByNodeProvisioner to false.
     */
    private boolean doRepoProvision;

    private final String NO_REPO_PROVISION_FLAG = "--no-repo-provision";

    DefaultNodeProvisionerInvoker (S3Wrapper s3, ApplicationProperties properties) {
        File workPath = new File(properties.getProvisionNodeWorkPath());
        File logPath = new File(properties.getProvisionNodeLogPath());
        this.scriptRunner = new ScriptRunner(s3, workPath, logPath,
            InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource.PROVISION_NODE);
        this.commandPath = new File (properties.getProvisionNodeCommandPath());
        // A null user-data value falls back to Boolean.TRUE, so a missing setting means repository
        // provisioning runs.
        this.doRepoProvision = (Boolean) Objects.firstNonNull(
            UserDataProvider.getUserData().appsRepoProvisionedByNodeProvisioner,
            Boolean.TRUE);
    }

    @VisibleForTesting
    DefaultNodeProvisionerInvoker (
        ScriptRunner scriptRunner,
        File commandPath,
        boolean doRepoProvision) {
        this.scriptRunner = scriptRunner;
        this.commandPath = commandPath;
        this.doRepoProvision = doRepoProvision;
    }

    @Override
    public void invoke() throws IOException, InterruptedException {
        // A new UUID per call lets the log line and the script run of one invocation be matched
        // up.
        String uuid = UUID.randomUUID().toString();
        log.info("Running provision-node (doRepoProvision: {}), with id {}", doRepoProvision, uuid);
        List<String> args = new ArrayList<String>();
        // With doRepoProvision false the argument list is ["--no-repo-provision"]; with true it is
        // empty.
        if (!doRepoProvision) {
            args.add("--no-repo-provision");
        }

        // toURI().getPath() turns the command file into an absolute, decoded path string.
        scriptRunner.runScript(commandPath.toURI().getPath(), args, uuid);
    }
}
