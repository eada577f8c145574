/*
 * Runs the node provisioning command for a list of component names through a ScriptRunner and, if
 * it fails, recovers a status record from its output. Each run is tagged with a millisecond
 * timestamp id. On InstanceConfiguratorException the same id locates the run's stdout log, and
 * Gson parses the log's last line into the private record, which is then copied into the protobuf
 * NodeProvisionCheckinRecord. That record, or null when it cannot be read, reaches the caller
 * inside a BigTopComponentsExecutorException.
 */
package aws157.instancecontroller.distribution.bigtop;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.InstanceConfiguratorException;
import aws157.instancecontroller.instance.manager.ScriptRunner;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigTopComponentsExecutor {
    private static Logger log = LoggerFactory.getLogger(BigTopComponentsExecutor.class);

    private final ScriptRunner scriptRunner;
    private final File provisionNodeCommandPath;
    private static final Gson gson = new Gson();

    public BigTopComponentsExecutor(
        ScriptRunner scriptRunner, File provisionNodeCommandPath) {
        this.scriptRunner = scriptRunner;
        this.provisionNodeCommandPath = provisionNodeCommandPath;
    }

    public void provisionComponents(
        List<String> componentNames) throws IOException, InterruptedException {
        // A null or empty list is rejected before any script runs.
        if (componentNames == null || componentNames.isEmpty()) {
            throw new RuntimeException("Running provision-node with empty component names list.");
        }

        // This id must reach both runScript and readProvisionStatus so the failure path reads this
        // run's log.
        String batchIdentifier = Long.toString(System.currentTimeMillis());
        log.info("Running provision-node, with id {}", batchIdentifier);
        List<String> scriptArgs = buildComponentNamesArgs(componentNames);
        try {
            scriptRunner.runScript(provisionNodeCommandPath.toURI().getPath(),
                    scriptArgs, batchIdentifier);
        } catch (InstanceConfiguratorException e) {
            // This lookup never throws, so the wrapper is always built; its record may be null.
            InstanceControllerProtos.NodeProvisionCheckinRecord nodeProvisionCheckinRecord =
                readProvisionStatus(batchIdentifier);
            BigTopComponentsExecutorException bigTopComponentsExecutorException =
                new BigTopComponentsExecutorException(e, nodeProvisionCheckinRecord);
            throw bigTopComponentsExecutorException;
        }
    }

    /**
     * Read the stdout log (tail info) from NodeProvisioner.
     *
     * @param uuid The id to identify the script execution.
     * @return The NodeProvisioner status info if it could be parsed.
     */
    private InstanceControllerProtos.NodeProvisionCheckinRecord readProvisionStatus(String uuid) {
        // Stays null if the log is missing or unreadable or its last line holds no status; such
        // errors are logged and swallowed, so the caller still gets the script failure.
        InstanceControllerProtos.NodeProvisionCheckinRecord nodeProvisionCheckinRecord = null;
        try {
            File stdout = scriptRunner.getStdoutLogPath(uuid);
            try (BufferedReader input = new BufferedReader(new FileReader(stdout.getAbsolutePath()))) {
                // Only the final line is kept; an empty log leaves it empty, which parses to no
                // record.
                String last = "";
                String line;
                while ((line = input.readLine()) != null) {
                    last = line;
                }
                nodeProvisionCheckinRecord = parseProvisionOutputInfo(last);
            }
        } catch (Exception e) {
            log.error("Failed to parse NodeProvisioner status from stdout log for id {}", uuid, e);
        }

        return nodeProvisionCheckinRecord;
    }

    /**
     * Parse the last stdout line which represents the status, error message and error category.
     *
     * @param content The string output from NodeProvisioner.
     * @return The record representing the content, or null if it has no status.
     */
    private InstanceControllerProtos.NodeProvisionCheckinRecord parseProvisionOutputInfo(String content) {
        // The line must be a JSON object with matching field names, e.g.
        // {"status":"FAILED","failureReason":"CONFIG_ERROR"}; malformed text makes Gson throw,
        // which the caller catches.
        NodeProvisionCheckinRecord r = gson.fromJson(content, NodeProvisionCheckinRecord.class);
        if (r != null && r.getStatus() != null) {
            InstanceControllerProtos.NodeProvisionCheckinRecord.Builder builder =
                InstanceControllerProtos.NodeProvisionCheckinRecord.newBuilder();
            // Enums convert by name, so both private enums must use the protobuf constant names; a
            // mismatch makes valueOf throw, also caught by the caller.
            builder.setStatus(InstanceControllerProtos.NodeProvisionCheckinRecord.Status.valueOf(
                    r.getStatus().name()));
            if (r.getMessage() != null) {
                builder.setMessage(r.getMessage());
            }
            if (r.getFailureReason() != null) {
                builder.setFailureReason(InstanceControllerProtos.NodeProvisionCheckinRecord.FailureReason
                        .valueOf(r.getFailureReason().name()));
            }
            return builder.build();
        }
        return null;
    }

    /**
     * The flag comes first, then each name as its own argument, e.g. [a, b] becomes
     * [--component-names, a, b].
     */
    private List<String> buildComponentNamesArgs(List<String> componentNames) {
        List<String> args = new ArrayList<>();
        args.add("--component-names");
        for (String componentName : componentNames) {
            args.add(componentName);
        }

        return args;
    }

    /**
     * Gson fills this holder by field name from the status line.
     */
    private static final class NodeProvisionCheckinRecord {
        private enum Status {
            PENDING,
            SUCCESSFUL,
            FAILED
        }

        private enum FailureReason {
            NONE,
            INTERNAL_ERROR,
            CONFIG_ERROR,
            DEPLOYMENT_ERROR,
            UNKNOWN_ERROR
        }

        private NodeProvisionCheckinRecord(Status status) {
            this(status, null, null);
        }

        private NodeProvisionCheckinRecord(Status status, String message, FailureReason failureReason) {
            this.status = status;
            this.message = message;
            this.failureReason = failureReason;
        }

        private final Status status;

        private final String message;

        private final FailureReason failureReason;

        public Status getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public FailureReason getFailureReason() {
            return failureReason;
        }
    }
}
