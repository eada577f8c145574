package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.commons.codec.binary.Base64;

/**
 * Reads the S3 debugging signed policy that user data carries as Base64 of the serialized proto.
 */
public class S3DebuggingSignedPolicySerializerDeserializer {

    private S3DebuggingSignedPolicySerializerDeserializer() {
    }

    /**
     * Decodes the Base64 text and parses the policy. Bytes that are not a DebuggingSignedPolicy
     * fail with a RuntimeException.
     */
    public static InstanceControllerProtos.DebuggingSignedPolicy getDeSerializedDebuggingSignedPolicy(String base64EncodedDebuggingSignedPolicy) {
        try {
            return InstanceControllerProtos.DebuggingSignedPolicy.parseFrom(Base64.decodeBase64(base64EncodedDebuggingSignedPolicy));
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException("Unable to deserialize debugging signed policy", e);
        }
    }
}
