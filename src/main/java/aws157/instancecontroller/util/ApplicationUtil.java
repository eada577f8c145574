package aws157.instancecontroller.util;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.S3DebuggingPolicies;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationUtil {
    private static Logger log = LoggerFactory.getLogger(ApplicationUtil.class);
    
	/**
	 * Used with the loop below: 10 s between attempts.
	 */
	static final long EXTRA_INSTANCE_DATA_RETRY_INTERVAL_MS = 10 * 1000;
	static final int EXTRA_INSTANCE_DATA_MAX_RETRIES = 12;
	
    /**
     * Returns whether we are running in a desktop by checking whether the
     * hostname contains one of the desktop domains.
     * 
     * @return Whether running in a desktop.
     */
    public static boolean isDesktop() {
        // A failed lookup counts as not a desktop. This uses the plain host name, unlike the
        // canonical one in getLocalHostName.
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.warn(e.getMessage(), e);
            return false;
        }
        return (hostname.contains("workstation.corp.example") ||
                hostname.contains("office.corp.example"));
    }
    
	/**
	 * Gets the local host name.
	 * Primary source is InetAddress.getLocalHost(); if that lookup fails,
	 * the value from EC2 metadata is used as fall back.
	 *
	 * @param privateDnsNameFromEc2Metadata The value that user specified in EC2 metadata for privateDnsName
	 * @return Local host name
	 */
	public static String getLocalHostName(String privateDnsNameFromEc2Metadata){
		try {
			// The canonical name may need a reverse lookup. Metadata is consulted only when the
			// local lookup throws.
			String hostname = InetAddress.getLocalHost().getCanonicalHostName();
			return hostname;
		} catch (UnknownHostException e) {
			log.warn(e.getMessage(), e);
			return validateEc2MetadataPrivateDnsName(privateDnsNameFromEc2Metadata);
		}
	}

	/**
	 * An interrupt ends the sleep early and is swallowed, so the caller cannot tell that the full
	 * time did not pass.
	 */
	public static void sleepNoThrow(long mills) {
		try {
			Thread.sleep(mills);
		}
		catch(InterruptedException e) {
		}
	}
	
	/**
	 * Returns null when user data carries no policy string, whether null or empty.
	 */
	public static InstanceControllerProtos.SignedPolicy getSystemLogS3SignedPolicy(UserData userData) {
		String base64EncodedSignedPolicy = userData.systemLogSignedPolicy;
		InstanceControllerProtos.SignedPolicy signedPolicy = null;
		if (!Strings.isNullOrEmpty(base64EncodedSignedPolicy)) {
			signedPolicy = S3SignedPolicySerializerDeserializer.getDeSerializedSignedPolicy(base64EncodedSignedPolicy);
		}
		return signedPolicy;
	}
	
	/**
	 * Same null rule as the system log policy.
	 */
	public static InstanceControllerProtos.DebuggingSignedPolicy getSystemLogS3DebuggingSignedPolicy(UserData userData) {
		String base64EncodedDebuggingSignedPolicy = userData.systemLogDebuggingSignedPolicy;
		InstanceControllerProtos.DebuggingSignedPolicy debuggingSignedPolicy = null;
		if (!Strings.isNullOrEmpty(base64EncodedDebuggingSignedPolicy)) {
			debuggingSignedPolicy = S3DebuggingSignedPolicySerializerDeserializer.getDeSerializedDebuggingSignedPolicy(base64EncodedDebuggingSignedPolicy);
		}
		return debuggingSignedPolicy;
	}
	
	/**
	 * Seeds from user data only when neither SYSTEM_LOG nor USER_LOG is present after loading
	 * persisted policies; only SYSTEM_LOG is ever seeded.
	 */
	public static void initializeS3Policies(HibernateConnector hibernateConnector, Ec2Metadata ec2Metadata) {
		log.info("Initializing s3 policies");
		// Initialize any persistent policies using hibernate
		S3Policies.initialize(hibernateConnector);

		// Do the migration only in case when
		// we do not have the policies in memory or db
		if (S3Policies.get(InstanceControllerProtos.SignedPolicy.Type.SYSTEM_LOG) == null && 
				S3Policies.get(InstanceControllerProtos.SignedPolicy.Type.USER_LOG) == null) {		
			InstanceControllerProtos.SignedPolicy signedPolicy = null;
			// Get System log policy from UserData. If the policy is not in db or memory, still maintain the persistence behavior
			signedPolicy = getSystemLogS3SignedPolicy(UserDataProvider.getUserData());   				
			if (signedPolicy != null) {
				S3Policies.put(signedPolicy);
			}			
		}
	}

	/**
	 * Initialize the policies for s3 debugging
	 */
	public static void initializeS3DebuggingPolicies(HibernateConnector hibernateConnector, Ec2Metadata ec2Metadata) {
		// Same scheme as the S3 policies, keyed on APP_INFO alone.
		log.info("Initializing s3 debugging policies");
		// Initialize any persistent policies using hibernate
		S3DebuggingPolicies.initialize(hibernateConnector);

		// Do the migration only in case when
		// we do not have the debugging policies in memory or db
		if (S3DebuggingPolicies.get(InstanceControllerProtos.DebuggingSignedPolicy.Type.APP_INFO) == null) {		
			InstanceControllerProtos.DebuggingSignedPolicy debuggingSignedPolicy = null;
			// Get System log debugging policy from UserData. If the policy is not in db or memory, still maintain the persistence behavior
			debuggingSignedPolicy = getSystemLogS3DebuggingSignedPolicy(UserDataProvider.getUserData());   				
			if (debuggingSignedPolicy != null) {
				S3DebuggingPolicies.put(debuggingSignedPolicy);
			}			
		}
	}
	
	/**
	 * The cached file wins over metadata, so a restart reuses the data first fetched. With a max
	 * of 12 and a pre-decrement, the loop makes at most 11 attempts, about 110 s of sleep.
	 */
	public static ExtraInstanceData waitForExtraInstanceDataAndLoad(Context context) {
		int numTries = ApplicationUtil.EXTRA_INSTANCE_DATA_MAX_RETRIES;
		File extraInstanceDataFile = new File(context.getApplicationProperties().getExtraInstanceDataPath() + "/extraInstanceData.json");

		String extraInstanceData = null;
		while (--numTries > 0) {
			try {
				if (extraInstanceDataFile.exists()) {
					log.info("Loading ExtraInstanceData from file");
					try {
						// An empty file parses to null and is read again from metadata.
						ExtraInstanceData data = ExtraInstanceData.fromFile(extraInstanceDataFile);
						if (data != null) {
							return data;
						}
					} catch (Exception e) {
						log.warn("Unable to load ExtraInstanceData from file, reading ec2 metadata: {}", e.getMessage());
					}
				}
				log.info("Reading ExtraInstanceData from ec2 metadata");
				extraInstanceData = context.getEc2Metadata().getExtraInstanceData();
				// Null means metadata is not ready yet. A value is written to disk before parsing,
				// so later calls and restarts take the file branch.
				if (extraInstanceData == null) {
					log.info("ExtraInstanceData not ready yet");
				} else {
					// Write extra instance data (with instance id) to disk
					Files.write(extraInstanceData, extraInstanceDataFile, StandardCharsets.UTF_8);
					return ExtraInstanceData.fromFile(extraInstanceDataFile);
				}
			} catch (IOException e) {
				// Write failures and parse failures both fall through to the sleep and another
				// attempt.
				log.error("Unable to write extra instance data, retrying: {}", e.getMessage());
			} catch (Exception e) {
				log.error("Unable to read extra instance data, retrying: {}", e.getMessage());
			}
			try {
				Thread.sleep(EXTRA_INSTANCE_DATA_RETRY_INTERVAL_MS);
			} catch (InterruptedException ie) {
				// An interrupt aborts waiting altogether rather than counting as a retry.
				throw new RuntimeException("Interrupted", ie);
			}
		}

		// Print traceroute to s3 to help diagnose connectivity
		String output = ProcessRunner.execSimpleCmd("traceroute -T -n -m 10 s3.amazonaws.com", false, false);
		// Reached only after every attempt fails; the traceroute output is logged before the
		// failure is thrown.
		log.info("Traceroute to s3 returned:\n{}", output);

		throw new RuntimeException("Failed to read extraInstanceData");
	}

	public static InstanceControllerProtos.CommonInstanceRecord getInitialCommonInstanceRecord(ExtraInstanceData extraInstanceData) {
		// Fresh record: version 0, no bootstrap action completed, checkin PENDING. The group id is
		// set only when it is known.
		InstanceControllerProtos.CommonInstanceRecord.Builder builder = InstanceControllerProtos.CommonInstanceRecord.newBuilder();
		builder.setLocalStartupState(InstanceControllerProtos.LocalStartupState.STARTING);
		builder.setInstanceJointState(InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.STARTING);
		builder.setLastJointStateChangeTime(System.currentTimeMillis());
		builder.setLogPusherHasShutDown(false);
		builder.setLastCompletedBootstrapAction(0);
		builder.setVersion(0L);

        if (extraInstanceData != null && extraInstanceData.instanceGroupId != null) {
            builder.setInstanceGroupId(extraInstanceData.instanceGroupId);
        }

		InstanceControllerProtos.NodeProvisionCheckinRecord nodeProvisionCheckinRecord = InstanceControllerProtos.NodeProvisionCheckinRecord.newBuilder()
                .setStatus(InstanceControllerProtos.NodeProvisionCheckinRecord.Status.PENDING)
                .setFailureReason(InstanceControllerProtos.NodeProvisionCheckinRecord.FailureReason.NONE)
                .build();

		builder.setNodeProvisionCheckinRecord(nodeProvisionCheckinRecord);

		return builder.build();
	}

	/**
	 * Gets the localHostName from EC2 metadata, using just the first hostname in case multiple are
	 * provided.
	 *
	 * @param privateDnsNameFromEc2Metadata The value specified in ec2 metadata that needs to be validated
	 */
	static String validateEc2MetadataPrivateDnsName(String privateDnsNameFromEc2Metadata) {
		if (Strings.isNullOrEmpty(privateDnsNameFromEc2Metadata)) {
			return "UnknownHost";
		}
		String dnsName = privateDnsNameFromEc2Metadata.trim();

		// Splits on single spaces after trimming, so " ip-a.ec2.internal ip-b.ec2.internal" gives
		// "ip-a.ec2.internal". Null or empty input gives "UnknownHost".
		String[] extractedHostnames = dnsName.split(" ");
		return extractedHostnames[0];
	}

	public static boolean isV2FrameworkEnabled(ApplicationProperties appProperties, ExtraInstanceData extraInstanceData) {
        log.info("isV2FrameworkEnabled: {}, extraInstanceData: {}, icFrameworkVersion: {}",
                appProperties.isV2FrameworkEnabled(), extraInstanceData,
                extraInstanceData == null ? null : extraInstanceData.icFrameworkVersion);
        // Any non-null framework version counts, and its value is not inspected. Missing extra
        // data also counts as enabled.
        return  appProperties.isV2FrameworkEnabled()
                || extraInstanceData == null
                || extraInstanceData.icFrameworkVersion != null;
    }
}
