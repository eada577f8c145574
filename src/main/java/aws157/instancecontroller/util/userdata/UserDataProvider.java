/*
 * Loads the instance's user data once and caches it for the whole process. It reads the local JSON
 * file when that file exists and otherwise asks EC2 metadata, and every caller gets the same
 * cached value until it is cleared.
 */
package aws157.instancecontroller.util.userdata;

import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.FileUtils;

import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDataProvider {
  private static final String USER_DATA_LOCAL_FILE_PATH = "/var/aws/emr/userData.json";

  private static Logger logger = LoggerFactory.getLogger(UserDataProvider.class);
  /**
   * Volatile so that the unlocked first null check in getUserData sees a fully published value.
   */
  private static volatile UserData userData;
  private static Ec2Metadata ec2Metadata;
  private static final Object lock = new Object();

  /**
   * Swaps in another metadata source for one load; it is used only if nothing is cached yet and
   * the local file is absent, and it is reset afterwards.
   */
  @VisibleForTesting
  static UserData getUserData(Ec2Metadata alternateEc2Metadata) {
    ec2Metadata = alternateEc2Metadata;
    UserData userData = getUserData();
    ec2Metadata = null;  // Reset after the function call.
    return userData;
  }

  public static UserData getUserData() {
    if (userData == null) {
      synchronized (lock) {
        // Checked again under the lock so that several first callers arriving at once trigger only
        // one load.
        if (userData == null) {
          if (FileUtils.fileExists(USER_DATA_LOCAL_FILE_PATH)) {
            userData = UserData.deserialize(FileUtils.readFileAsString(USER_DATA_LOCAL_FILE_PATH));
          } else {
            logger.info(
                "Unable to find local userdata file: {}. Deferring to EC2 Metadata",
                USER_DATA_LOCAL_FILE_PATH);
            if (ec2Metadata == null) {
              ec2Metadata = new Ec2Metadata();
            }
            userData = ec2Metadata.getUserData();
          }
        }
      }
    }
    return userData;
  }

  @VisibleForTesting
  static void clearCachedUserData() {
    userData = null;
  }
}
