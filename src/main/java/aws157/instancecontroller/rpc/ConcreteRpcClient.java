/*
 * Typed client for the instance controller RPC endpoints: each method builds a request for one
 * path, sends it through a single RpcClient, and returns the JSON reply parsed into that method's
 * Response class. Calls without arguments go out as PUT with an empty body. Calls with arguments
 * go out as POST with form parameters, some of which hold JSON text. A non-200 reply or any
 * transport or parsing error surfaces as a RuntimeException from RpcClient.
 */
package aws157.instancecontroller.rpc;

import aws157.instancecontroller.monitor.model.LogPusherMetrics;
import aws157.instancecontroller.rpc.methods.ConfigurationMethod;
import aws157.instancecontroller.rpc.methods.DiskSpaceCleanupMethod;
import aws157.instancecontroller.rpc.methods.GetApplicationsAllocationMethod;
import aws157.instancecontroller.rpc.methods.GetInstanceMetricMethod;
import aws157.instancecontroller.rpc.methods.GetMonitorDataMethod;
import aws157.instancecontroller.rpc.methods.GetPolicyMethod;
import aws157.instancecontroller.rpc.methods.GetStatusMethod;
import aws157.instancecontroller.rpc.methods.NodeProvisionCheckinMethod;
import aws157.instancecontroller.rpc.methods.PingMethod;
import aws157.instancecontroller.rpc.methods.ShutdownMethod;
import aws157.instancecontroller.rpc.methods.TransferLogPusherMetricsMethod;
import aws157.instancecontroller.rpc.methods.TransferMetricsMethod;
import aws157.instancecontroller.rpc.methods.UpdateSNSTopicArnsMethod;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;

public class ConcreteRpcClient {
	/**
	 * Shared by every call. RpcClient fixes host, port and timeouts when it is constructed.
	 */
	RpcClient client;

	public ConcreteRpcClient(RpcClient.Configuration configuration) {
		client = new RpcClient(configuration);
	}

	public static RpcClient.Configuration newDefaultConfiguration() {
		return RpcClient.newDefaultConfiguration();
	}

	public PingMethod.Response ping() {
		return client.put(PingMethod.getPath(), PingMethod.Response.class);
	}

	public ShutdownMethod.Response shutdown() {
		return client.put(ShutdownMethod.getPath(), ShutdownMethod.Response.class);
	}

	public TransferMetricsMethod.Response transferMetrics() {
		return client.put(TransferMetricsMethod.getPath(),
				TransferMetricsMethod.Response.class);
	}

	public GetPolicyMethod.Response getPolicy() {
		return client.put(GetPolicyMethod.getPath(),
				GetPolicyMethod.Response.class);
	}

	public GetStatusMethod.Response getStatus() {
		return getStatus(false);
	}

	/**
	 * The flag rides in the query string, so getStatus(true) requests the GetStatusMethod path
	 * followed by "?logpusherDone=true".
	 */
	public GetStatusMethod.Response getStatus(boolean logpusherDone) {
		return client.put(GetStatusMethod.getPath() + "?"
				+ "logpusherDone" + "=" + logpusherDone,
				GetStatusMethod.Response.class);
	}

	public ConfigurationMethod.Response configuration() {
		return client.put(ConfigurationMethod.getPath(),
				ConfigurationMethod.Response.class);
	}

	/**
	 * Null or empty arguments are left out of the form rather than sent as blank values. For
	 * example, provisionCheckin("OK", "", null) posts only status=OK.
	 */
	public NodeProvisionCheckinMethod.Response provisionCheckin(String status,
			String message, String failureReason) throws URIException {
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		if (!Strings.isNullOrEmpty(status))
			nameValuePairs.add(new NameValuePair("status", status));
		if (!Strings.isNullOrEmpty(message))
			nameValuePairs.add(new NameValuePair("message", message));
		if (!Strings.isNullOrEmpty(failureReason))
			nameValuePairs.add(new NameValuePair("failureReason", failureReason));
		return client.post("/provisionCheckin",
				nameValuePairs.toArray(new NameValuePair[0]),
				NodeProvisionCheckinMethod.Response.class);
	}

	public UpdateSNSTopicArnsMethod.Response updateSNSTopics(
			List<String> snsTopics) {
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		// The whole list is serialized to one JSON array string and sent in a single arns field,
		// e.g. ["a","b"].
		nameValuePairs.add(new NameValuePair("arns", RpcHelper.toGson(snsTopics)));
		return client.post(UpdateSNSTopicArnsMethod.getPath(),
				nameValuePairs.toArray(new NameValuePair[0]),
				UpdateSNSTopicArnsMethod.Response.class);
	}

	/**
	 * Flattens the metrics into eight string form fields via toString. Every getter must therefore
	 * return a non-null value, or the call fails with a NullPointerException before anything is
	 * sent.
	 */
	public TransferLogPusherMetricsMethod.Response transferLogPusherMetrics(LogPusherMetrics logPusherMetrics) {
		List<NameValuePair> nameValuePairs = Lists.newArrayList();
		nameValuePairs.add(new NameValuePair("LogPusher-LastCycle-UploadedFiles", logPusherMetrics.getLastCycleUploadedFiles().toString()));
		nameValuePairs.add(new NameValuePair("LogPusher-LastCycle-FailedFiles", logPusherMetrics.getLastCycleFailedFiles().toString()));
		nameValuePairs.add(new NameValuePair("LogPusher-LastCycle-IgnoredFiles", logPusherMetrics.getLastCycleIgnoredFiles().toString()));
		nameValuePairs.add(new NameValuePair("LogPusher-LastCycle-DataSize", logPusherMetrics.getLastCycleDataSize().toString()));
		nameValuePairs.add(new NameValuePair("LogPusher-Total-Logfile", logPusherMetrics.getTotalLogFile().toString()));
		nameValuePairs.add(new NameValuePair("LogPusher-Total-S3Policy", logPusherMetrics.getTotalS3Policy().toString()));
		nameValuePairs.add(new NameValuePair("LogPusher-LastCycle-PushDuration", logPusherMetrics.getLastCyclePushDuration().toString()));
		nameValuePairs.add(new NameValuePair("LogPusher-Total_ResendRate", logPusherMetrics.getTotalResendRate().toString()));
		return client.post(TransferLogPusherMetricsMethod.getPath(),
				nameValuePairs.toArray(new NameValuePair[0]),
				TransferLogPusherMetricsMethod.Response.class);
	}

	public GetMonitorDataMethod.Response getMonitorData(String type, List<String> instanceIds) {
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		// Both fields are JSON-encoded, so a type of disk is sent as the quoted string "disk" and
		// the ids are sent as a JSON array.
		nameValuePairs.add(new NameValuePair("type", RpcHelper.toGson(type)));
		nameValuePairs.add(new NameValuePair("instanceIds", RpcHelper.toGson(instanceIds)));
		return client.post(GetMonitorDataMethod.getPath(),
				nameValuePairs.toArray(new NameValuePair[0]),
				GetMonitorDataMethod.Response.class);
	}
	
	public GetInstanceMetricMethod.Response getInstanceMetrics() {
		return client.put(GetInstanceMetricMethod.getPath(), GetInstanceMetricMethod.Response.class);
	}
	
	public GetApplicationsAllocationMethod.Response getApplicationsAllocation(String type) {
		// Unlike getMonitorData, type is sent as plain text without JSON encoding.
		return client.post(GetApplicationsAllocationMethod.getPath(), 
				new NameValuePair[] {new NameValuePair("type", type)},
				GetApplicationsAllocationMethod.Response.class);
	}

	/**
	 * The parsed response is discarded, but a failed call still throws from RpcClient.
	 */
	public void cleanDisk(String mount, String threshold) {
		client.post(DiskSpaceCleanupMethod.getPath(), 
				new NameValuePair[] {
					new NameValuePair("mount", mount),
					new NameValuePair("threshold", threshold)},
				DiskSpaceCleanupMethod.Response.class);
	}

}
