/*
 * Verifies that the system-log signed policy and its debugging policy are read back from user
 * data. Each is stored there as the Base64 text of its serialized protobuf bytes. An empty policy
 * string must give null.
 */
package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import aws157.instancecontroller.InstanceControllerProtos.DebuggingSignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.client.UserData;

import java.util.Base64;

import org.junit.Test;

public class ApplicationUtilTest {

    @Test
    public void systemLogPoliciesAreReadFromTheirBase64InUserData() {
        SignedPolicy policy = SignedPolicy.newBuilder().setBucket("logs").setKeyPrefix("j-1/")
                .setType(SignedPolicy.Type.SYSTEM_LOG).build();
        DebuggingSignedPolicy debugging = DebuggingSignedPolicy.newBuilder().setBucket("debug")
                .setType(DebuggingSignedPolicy.Type.APP_INFO).build();
        UserData userData = new UserData();
        // Protobuf bytes, then standard Base64, is the encoding the readers must decode. The
        // equality checks below compare protobuf values field by field.
        userData.systemLogSignedPolicy = Base64.getEncoder().encodeToString(policy.toByteArray());
        userData.systemLogDebuggingSignedPolicy = Base64.getEncoder().encodeToString(debugging.toByteArray());

        assertEquals(policy, ApplicationUtil.getSystemLogS3SignedPolicy(userData));
        assertEquals(debugging, ApplicationUtil.getSystemLogS3DebuggingSignedPolicy(userData));

        // An empty string, not a null field, is the input that must make the reader return null.
        userData.systemLogSignedPolicy = "";
        assertNull(ApplicationUtil.getSystemLogS3SignedPolicy(userData));
    }
}
