package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.commons.codec.binary.Base64;

/**
 * Reads the S3 signed policy that user data carries as Base64 of the serialized proto.
 */
public class S3SignedPolicySerializerDeserializer {

    private S3SignedPolicySerializerDeserializer() {
    }

    /**
     * Decodes the Base64 text and parses the policy. Bytes that are not a SignedPolicy fail with a
     * RuntimeException.
     */
    public static InstanceControllerProtos.SignedPolicy getDeSerializedSignedPolicy(String base64EncodedSignedPolicy) {
        try {
            return InstanceControllerProtos.SignedPolicy.parseFrom(Base64.decodeBase64(base64EncodedSignedPolicy));
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException("Unable to deserialize signed policy", e);
        }
    }
}
