/*
 * Writes the extra instance data JSON file at most once. If the file already exists, the call is
 * acknowledged without changes. Otherwise the request record is converted, the instance-profile
 * flag is taken from EC2 metadata, and the result is serialized with Gson to a temporary file that
 * is then moved into place. Failures become an error reason on the single response.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.util.Ec2Metadata;

import com.google.gson.Gson;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetAdditionalConfigActivity {
	private static Logger logger = LoggerFactory.getLogger(SetAdditionalConfigActivity.class);

	private Ec2Metadata ec2Metadata;
	private File extraInstanceDataFile;

	public SetAdditionalConfigActivity(
			Ec2Metadata ec2Metadata,
			File extraInstanceDataFile)
	{
		this.ec2Metadata = ec2Metadata;
		this.extraInstanceDataFile = extraInstanceDataFile;
	}

	public void setAdditionalConfig(RpcController controller,
			InstanceControllerProtos.SetAdditionalConfigRequest request,
			RpcCallback<InstanceControllerProtos.SetAdditionalConfigResponse> done) {
		InstanceControllerProtos.SetAdditionalConfigResponse.Builder response =
				InstanceControllerProtos.SetAdditionalConfigResponse.newBuilder();

		// Any existing file wins, even if it came from elsewhere. A second call with different
		// data returns no error and changes nothing.
		if (extraInstanceDataFile.exists()) {
			// If the extra instance data file is already present, do nothing
			logger.info("Extra instance data file already present, not doing anything");
			done.run(response.build());
			return;
		}
		try {
			convertAndWriteExtraInstanceDataFile(request.getExtraInstanceDataRecord());
		} catch (RuntimeException e) {
			response.setErrorReason(MutualRpcServlet.handleException(e));
		} finally {
			done.run(response.build());
		}

	}

	private void convertAndWriteExtraInstanceDataFile(InstanceControllerProtos.ExtraInstanceDataRecord extraInstanceDataRecord) {
		ExtraInstanceData extraInstanceData =
				ExtraInstanceData.convertFromRecord(extraInstanceDataRecord);

		// This overwrites whatever value the record conversion set for the flag.
		extraInstanceData.hasIAMInstanceProfile =
				ec2Metadata.hasInstanceProfile();

		Gson gson = new Gson();
		try {
			// Write to temp file first, and then move the temp file to the
			// extra instance data file
			File tempFile = new File(extraInstanceDataFile.getPath() + ".tmp");
			FileUtils.write(tempFile, gson.toJson(extraInstanceData));
			// The existence check above treats any present file as complete, so the target only
			// appears once its full content is written. The commons-io move fails with an
			// IOException if the destination already exists.
			FileUtils.moveFile(tempFile, extraInstanceDataFile);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		logger.info("Created extra instance data file through setAdditionalConfig API");
	}
}
