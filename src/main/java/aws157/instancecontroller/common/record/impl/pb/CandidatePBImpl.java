/*
 * Wraps a protobuf CandidateRecord with the same message-or-builder scheme as the other record
 * wrappers: reads go to whichever is current, and each setter first ensures there is a builder
 * seeded from the current message. The record holds an integer id and four optional strings; null
 * clears a string field, and an unset id reads as -1. getProto, toBytes and fromBytes convert
 * between the wrapper, the message and wire bytes.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Candidate;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

public class CandidatePBImpl extends Candidate {
  
  private InstanceControllerProtos.CandidateRecord proto = InstanceControllerProtos.CandidateRecord.getDefaultInstance();
  private InstanceControllerProtos.CandidateRecord.Builder builder = null;
  private boolean viaProto = false;
  
  public CandidatePBImpl() {
    builder = InstanceControllerProtos.CandidateRecord.newBuilder();
    viaProto = false;
  }
  
  public CandidatePBImpl(InstanceControllerProtos.CandidateRecord protobuf) {
    this.proto = protobuf;
    viaProto = true;
  }
  
  /**
   * Each call seeds or reuses the builder and builds from it, leaving viaProto true.
   */
  public InstanceControllerProtos.CandidateRecord getProto() {
    maybeInitBuilder();
    proto = viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }
  private void maybeInitBuilder() {
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.CandidateRecord.newBuilder(proto);
    }
    viaProto = false;
  }
  
  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }

  @Override
  public byte[] toBytes() {
    return getProto().toByteArray();
  }

  /**
   * The parser throws InvalidProtocolBufferException on malformed bytes.
   */
  public static Candidate fromBytes(byte[] bytes) throws InvalidProtocolBufferException {
    return new CandidatePBImpl(InstanceControllerProtos.CandidateRecord.parseFrom(bytes));
  }
  
  @Override
  protected void build() {
    proto = builder.build();
    builder = null;
    viaProto = true;
  }
   
  @Override
  public int getId() {
    InstanceControllerProtos.CandidateRecordOrBuilder p = viaProto ? proto : builder;
    // Returns -1 for an unset id, so this getter cannot tell a stored -1 from a missing id.
    return p.hasId() ? p.getId() : -1;
  }

  @Override
  public void setId(int id) {
    maybeInitBuilder();
    builder.setId(id);
  }

  @Override
  public String getPrivateDns() {
    InstanceControllerProtos.CandidateRecordOrBuilder p = viaProto ? proto : builder;
    return p.hasPrivateDns() ? p.getPrivateDns() : null;
  }

  @Override
  public void setPrivateDns(String privateDns) {
    maybeInitBuilder();
    // Null clears the field; unlike the event wrapper's message setter, an empty string is stored
    // as given.
    if (privateDns == null) {
      builder.clearPrivateDns();
      return;
    }
    builder.setPrivateDns(privateDns);
  }

  @Override
  public String getPrivateIp() {
    InstanceControllerProtos.CandidateRecordOrBuilder p = viaProto ? proto : builder;
    return p.hasPrivateIp() ? p.getPrivateIp() : null;
  }

  @Override
  public void setPrivateIp(String privateIp) {
    maybeInitBuilder();
    if (privateIp == null) {
      builder.clearPrivateIp();
      return;
    }
    builder.setPrivateIp(privateIp);
  }

  @Override
  public String getInstanceId() {
    InstanceControllerProtos.CandidateRecordOrBuilder p = viaProto ? proto : builder;
    return p.hasInstanceId() ? p.getInstanceId() : null;
  }

  @Override
  public void setInstanceId(String instanceId) {
    maybeInitBuilder();
    if (instanceId == null) {
      builder.clearInstanceId();
      return;
    }
    builder.setInstanceId(instanceId);
  }

  @Override
  public String getRole() {
    InstanceControllerProtos.CandidateRecordOrBuilder p = viaProto ? proto : builder;
    return p.hasRole() ? p.getRole() : null;
  }

  @Override
  public void setRole(String role) {
    maybeInitBuilder();
    if (role == null) {
      builder.clearRole();
      return;
    }
    builder.setRole(role);
  }
  
}
