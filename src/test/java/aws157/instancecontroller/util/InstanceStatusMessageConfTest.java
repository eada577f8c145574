/*
 * Checks the message texts that InstanceStatusMessageFactory.buildMessageStrings formats for
 * instance error codes. One script failure is traced from its path and exit code into the exact
 * detail sentence. The loop then formats seven more codes with the same three arguments and
 * requires a non-empty summary and detail for each.
 */
package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode;
import aws157.instancecontroller.util.InstanceStatusMessageFactory.InstanceStatusMessageInfo;

import java.util.EnumSet;

import org.junit.Test;

public class InstanceStatusMessageConfTest {

  @Test
  public void everyCodeTheCallersFormatHasBothMessages() {
    InstanceStatusMessageInfo info = InstanceStatusMessageFactory.buildMessageStrings(
        InstanceErrorCode.SCRIPT_EXECUTION_FAILED_CODE, "/home/hadoop/ba.sh", 3);
    assertEquals("The script /home/hadoop/ba.sh exited with code 3.", info.getDetail());

    // The codes passed to buildMessageStrings; a code missing from the bundled file throws there.
    for (InstanceErrorCode code : EnumSet.of(InstanceErrorCode.APPLICATION_TIMEOUT_START,
        InstanceErrorCode.APPLICATION_FAIL_START, InstanceErrorCode.SCRIPT_PATH_NOT_EXIST,
        InstanceErrorCode.PROVISION_SCRIPT_PATH_NOT_EXIST, InstanceErrorCode.SCRIPT_FETCH_FAILED,
        InstanceErrorCode.SCRIPT_EXECUTION_FAILED_EXCEPTION, InstanceErrorCode.UNKNOWN_ERROR_CODE)) {
      // The same three arguments go to every code in the set, whatever each code's text does with
      // them.
      info = InstanceStatusMessageFactory.buildMessageStrings(code, "Hadoop", "master", "PT600S");
      // The code's name is the assertion message, so a failure inside the loop shows which code
      // produced empty text.
      assertFalse(code.name(), info.getDetail().isEmpty());
      assertFalse(code.name(), info.getSummary().isEmpty());
    }
  }
}
