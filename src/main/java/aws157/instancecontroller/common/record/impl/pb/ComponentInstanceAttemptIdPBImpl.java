/*
 * Wraps a protobuf ComponentInstanceAttemptId message behind the ComponentInstanceAttemptId record
 * type, keeping its data in either an immutable message or a mutable builder. The viaProto flag
 * says which of the two is current: getters read from that one, setters first call
 * maybeInitBuilder to move the data into a builder, and getProto or build turn the builder back
 * into a message. Bytes round-trip through toBytes and the static fromBytes.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ComponentInstanceAttemptId;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

public class ComponentInstanceAttemptIdPBImpl extends ComponentInstanceAttemptId {

  private InstanceControllerProtos.ComponentInstanceAttemptId proto = InstanceControllerProtos.ComponentInstanceAttemptId
      .getDefaultInstance();
  private InstanceControllerProtos.ComponentInstanceAttemptId.Builder builder = null;
  /**
   * True when proto holds the latest data, false when builder does; every getter picks its source
   * by this flag.
   */
  private boolean viaProto = false;

  public ComponentInstanceAttemptIdPBImpl() {
    builder = InstanceControllerProtos.ComponentInstanceAttemptId.newBuilder();
  }

  public ComponentInstanceAttemptIdPBImpl(InstanceControllerProtos.ComponentInstanceAttemptId proto) {
    this.proto = proto;
    viaProto = true;
  }

  public InstanceControllerProtos.ComponentInstanceAttemptId getProto() {
    // Forcing a builder and then building means each call returns a freshly built message, and
    // proto is current again afterwards.
    maybeInitBuilder();
    proto =
        viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }

  private void maybeInitBuilder() {
    // A builder made while proto was current may be stale, so it is rebuilt from proto; a builder
    // still holding unbuilt edits is kept.
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.ComponentInstanceAttemptId.newBuilder(proto);
    }
    viaProto = false;
  }

  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }
  
  @Override
  public String getName() {
    InstanceControllerProtos.ComponentInstanceAttemptIdOrBuilder p = viaProto ? proto : builder;
    // An unset field comes back as null rather than the protobuf default, so callers can tell
    // absent from empty.
    return (p.hasName()) ? p.getName() : null;
  }

  @Override
  public void setName(String name) {
    maybeInitBuilder();
    if (name == null) {
      builder.clearName();
      return;
    }
    builder.setName(name);
  }
  
  @Override
  public String getId() {
    InstanceControllerProtos.ComponentInstanceAttemptIdOrBuilder p = viaProto ? proto : builder;
    return (p.hasId()) ? p.getId() : null;
  }

  @Override
  public void setId(String id) {
    maybeInitBuilder();
    if (id == null) {
      builder.clearId();
      return;
    }
    builder.setId(id);
  }
  
  @Override
  public String getInstanceId() {
    InstanceControllerProtos.ComponentInstanceAttemptIdOrBuilder p = viaProto ? proto : builder;
    return (p.hasInstanceId()) ? p.getInstanceId() : null;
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
  protected void build() {
    // The builder is dropped here; the next setter rebuilds one from proto through
    // maybeInitBuilder, because viaProto is now true.
    proto = builder.build();
    builder = null;
    viaProto = true;
  }
  
  @Override
  public byte[] toBytes() {
    return this.getProto().toByteArray();
  }
  
  /**
   * Throws InvalidProtocolBufferException when the bytes are not a valid encoded message; the
   * result starts out proto-backed.
   */
  public static ComponentInstanceAttemptId fromBytes(byte[] bytes) 
      throws InvalidProtocolBufferException {
    InstanceControllerProtos.ComponentInstanceAttemptId componentInstanceAttemptIdProto = 
        InstanceControllerProtos.ComponentInstanceAttemptId.parseFrom(bytes);
    return new ComponentInstanceAttemptIdPBImpl(componentInstanceAttemptIdProto); 
  }
}
