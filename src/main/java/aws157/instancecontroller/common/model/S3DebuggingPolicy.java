/*
 * Stores one DebuggingSignedPolicy as a database row, keyed by the numeric value of its type and
 * holding the policy's serialized protobuf bytes, which S3DebuggingPolicies writes, reads back and
 * parses.
 */
package aws157.instancecontroller.common.model;

import aws157.instancecontroller.InstanceControllerProtos.DebuggingSignedPolicy;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Amazon S3 Debugging policy in database
 */
@Entity
public class S3DebuggingPolicy {

  /**
   * Enum number of the policy type, so the table holds at most one row per type.
   */
  @Id
  private int type;

  @Column(updatable = true, nullable = false, length = 4096)
  byte[] value = null;

  /**
   * No-argument constructor for Hibernate; callers build rows from a policy instead.
   */
  private S3DebuggingPolicy() {
  }

  public S3DebuggingPolicy(DebuggingSignedPolicy p) {
    this.type = p.getType().getNumber();
    this.value = p.toByteArray();
  }

  public byte[] getValue() {
    return value;
  }

  public void setValue(byte[] value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof S3DebuggingPolicy)) {
      return false;
    }

    S3DebuggingPolicy other = (S3DebuggingPolicy) obj;
    if (this.type != other.type) {
      return false;
    }

    // Compares byte contents rather than array identity; hashCode uses type alone, which stays
    // consistent because equal objects share a type.
    return Arrays.equals(this.value, other.value);
  }

  @Override
  public int hashCode() {
    return this.type;
  }

  public static String getType(DebuggingSignedPolicy p) {
    return p.getType().name();
  }

  @Override
  public String toString() {
    try {
      // Parses the stored bytes back into a policy to trace it in masked form; on a parse error
      // the exception message is returned instead.
      DebuggingSignedPolicy sp = DebuggingSignedPolicy.newBuilder().mergeFrom(getValue()).build();
      return S3DebuggingPolicies.getTraceStr(sp);
    } catch (InvalidProtocolBufferException e) {
      return e.getMessage();
    }
  }
}
