/*
 * Polls the local instance controller once per run, over an RPC client or, when multimaster is
 * enabled, over a REST client on localhost; the constructor sets one of the two, and each call
 * picks its transport by checking whether the RPC client is null. The first successful run loads
 * filtered site configuration into the shared context. Every run then fetches status, stores the
 * signed policies that differ from those held in S3Policies, stops the log pusher once shutdown
 * has started, and sends metrics every few runs. After a status call made once the final pass is
 * done succeeds, later runs return at once.
 */
package aws157.logpusher;

import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.config.ConfigGroup;
import aws157.instancecontroller.config.ConfigSetFactory;
import aws157.instancecontroller.instance.rest.RestClient;
import aws157.instancecontroller.instance.rest.model.Configuration;
import aws157.instancecontroller.instance.rest.model.NodeStatus;
import aws157.instancecontroller.monitor.model.LogPusherMetrics;
import aws157.instancecontroller.rpc.ConcreteRpcClient;
import aws157.instancecontroller.rpc.methods.ConfigurationMethod;
import aws157.instancecontroller.rpc.methods.GetStatusMethod;

import com.google.protobuf.TextFormat;
import com.google.protobuf.TextFormat.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to poll configuration and policies from the local instance controller
 * Keeps track of configset and policies, makes sure incoming policies are new.
 */
public class InternalRpcPoller implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(InternalRpcPoller.class);
    /**
     * Set only after a final-pass status call succeeds, so a failed final update is retried on the
     * next run.
     */
    private boolean shutdownReported = false;
    /**
     * Stays false while configuration fetches fail, so each run tries again until one succeeds.
     */
    private boolean configSetInitialized = false;
    private Context context;
    private ConcreteRpcClient internalRpcClient;
    private RestClient internalRestClient;
    private LogPusher logpusher;
    /**
     * Counts runs since metrics were last sent.
     */
    private long metricCounter = 0;
    private long metricCounterLimit;

    public InternalRpcPoller(final Context context, final LogPusher logpusher) {
        this.context = context;
        this.logpusher = logpusher;
        // Integer division: a 60-second cycle delay gives 12, and because the counter must exceed
        // it, metrics go out every 13th run; a delay under 5 seconds gives 0, so metrics go out on
        // every run.
        metricCounterLimit = (logpusher.getLogpusherConfig().getDelayBetweenCycles().getStandardSeconds() / 5L);

        if (context.isMultimasterEnabled()) {
            int port = context.getApplicationProperties().getLocalRestPort();
            this.setInternalRestClient(new RestClient("localhost", port));
        } else {
            this.setInternalRpcClient(new ConcreteRpcClient(ConcreteRpcClient.newDefaultConfiguration()));
        }
    }

    RestClient getInternalRestClient() {
        return internalRestClient;
    }

    void setInternalRestClient(RestClient internalRestClient) {
        this.internalRestClient = internalRestClient;
    }

    ConcreteRpcClient getInternalRpcClient() {
        return internalRpcClient;
    }

    void setInternalRpcClient(ConcreteRpcClient internalRpcClient) {
        this.internalRpcClient = internalRpcClient;
    }

    /**
     * Parses each string in protobuf text format into a fresh builder; a null list yields an empty
     * list, and one malformed string throws ParseException so that no policies are returned.
     */
    List<SignedPolicy> extractPolicies(final List<String> policyStrings) throws ParseException {
        if (policyStrings == null) {
            return Collections.emptyList();
        }
        final List<SignedPolicy> policies = new ArrayList<SignedPolicy>();
        for (final String s : policyStrings) {
            final SignedPolicy.Builder pb = SignedPolicy.newBuilder();
            TextFormat.merge(s, pb);
            policies.add(pb.build());
        }
        return policies;
    }

    /**
     * If we have any new policies from internal rpc, store them
     * Also, if shutdown is being reported, terminate logpusher
     * @param policies policies in protobuf text format
     * @param shutdownStarted whether shutdown of the instance has started
     * @throws ParseException if a policy can't be parsed
     */
    void processInternalRpcResponse(final List<String> policies, final boolean shutdownStarted) throws ParseException {
        List<SignedPolicy> activePolicies = extractPolicies(policies);
        Iterator<SignedPolicy> policyIterator = activePolicies.iterator();

        //Persist only policies that have changed the pre-existing policies
        while (policyIterator.hasNext()) {
            SignedPolicy thisPolicy = policyIterator.next();
            SignedPolicy existingPolicy = S3Policies.get(thisPolicy.getType());
            // A type with no stored policy compares against null and is kept, so first-seen types
            // are always stored.
            if (thisPolicy.equals(existingPolicy)) {
                policyIterator.remove();
            }
        }

        // Only the changed or new policies are written back.
        if (!activePolicies.isEmpty()) {
            S3Policies.put(activePolicies);
        }
        // Policies are stored before the stop, so a shutdown response still records its policies.
        if (shutdownStarted) {
            logpusher.stop();
        }
    }

    private void sendMetrics() {
        LogPusherMetrics logPusherMetrics = logpusher.getLogPusherMetrics();
        boolean success = false;
        if (internalRpcClient != null) {
            success = internalRpcClient.transferLogPusherMetrics(logpusher.getLogPusherMetrics()).getTransferredMetrics();
        } else {
            success = internalRestClient.transferLogPusherMetrics(logPusherMetrics);
        }

        if (!success) {
            logger.warn("Failed to send logpusher metrics to IC");
        }
    }

    /**
     * Makes rpcs to the local instance controller rpc server to get configuration and policies
     * Initialise configset in context and also updates policies and shutdown state
     */
    @Override
    public void run() {

        if (shutdownReported) {
            return;
        }

        // Configuration failures are logged and swallowed, so the status poll below still runs.
        if (!configSetInitialized) {
            try {
                Iterable<ConfigGroup> configurations;
                if (internalRpcClient != null) {
                    final ConfigurationMethod.Response configResponse = internalRpcClient.configuration();
                    configurations = configResponse.configurations;
                } else {
                    Configuration configuration = internalRestClient.getConfiguration();
                    configurations = configuration.getConfigurations();
                }
                // Replaces the context's config set with the site configs filtered from the
                // fetched groups.
                context.setConfigSet(ConfigSetFactory.filterSiteConfigs(configurations));
                configSetInitialized = true;
                logger.info("Initialized configset from IC's internal rpc");
            } catch (Throwable e) {
                logger.warn("Failed to poll IC's internal rpc for configuration: ", e);
            }
        }

        // Read once, so the value sent to the controller matches the value that later marks
        // shutdown as reported.
        boolean finalCall = logpusher.isFinalPassDone();
        try {
            // This sits in the same try as the status call, so if sending metrics throws, this
            // run's status poll is skipped while the counter has already been reset.
            ++metricCounter;
            if (metricCounter > metricCounterLimit) {
                metricCounter = 0;
                sendMetrics();
            }

            // Defaults stand in when neither branch assigns a value; both branches overwrite them.
            List<String> activePolicies = Collections.emptyList();
            boolean shutdownStarted = false;
            if(internalRpcClient != null) {
                GetStatusMethod.Response status = internalRpcClient.getStatus(finalCall);
                activePolicies = status.activePolicies;
                shutdownStarted = status.shutdownStarted;
            } else {
                NodeStatus status = internalRestClient.updateStatus(finalCall);
                activePolicies = status.getActivePolicies();
                shutdownStarted = status.isShutdownStarted();
            }
            // A ParseException here lands in the catch below, leaving shutdownReported false so
            // the final update is retried.
            processInternalRpcResponse(activePolicies, shutdownStarted);
            if (finalCall) {
                shutdownReported = true;
                logger.info("logpusher final pass done, sent final update to IC");
            }
        } catch (Exception e) {
            if (finalCall) {
                logger.warn("Failed to send final update to IC: {}", e);
            } else {
                logger.warn("Failed to poll IC's internal rpc server:{}", e);
            }
            logger.debug("Failed to poll IC's rpc server", e);
        }
    }
}
