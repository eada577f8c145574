/*
 * Wraps a protobuf ComponentInstanceAttempt message behind the ComponentInstanceAttempt record
 * type, with the same proto-or-builder scheme: viaProto picks what getters read, setters move
 * edits into a builder through maybeInitBuilder, and getProto or build produce an immutable
 * message. The nested attempt id is stored as its own message and rewrapped in a new
 * ComponentInstanceAttemptIdPBImpl on each read. Enum fields cross between the record and protobuf
 * enums by constant name.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.ComponentInstanceAttemptId;
import aws157.instancecontroller.common.record.ComponentState;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

public class ComponentInstanceAttemptPBImpl extends ComponentInstanceAttempt {

  private InstanceControllerProtos.ComponentInstanceAttempt proto = InstanceControllerProtos.ComponentInstanceAttempt.getDefaultInstance();
  private InstanceControllerProtos.ComponentInstanceAttempt.Builder builder = null;
  private boolean viaProto = false;

  public ComponentInstanceAttemptPBImpl() {
    builder = InstanceControllerProtos.ComponentInstanceAttempt.newBuilder();
  }

  public ComponentInstanceAttemptPBImpl(InstanceControllerProtos.ComponentInstanceAttempt proto) {
    this.proto = proto;
    viaProto = true;
  }

  public InstanceControllerProtos.ComponentInstanceAttempt getProto() {
    maybeInitBuilder();
    proto = viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }

  private void maybeInitBuilder() {
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.ComponentInstanceAttempt.newBuilder(proto);
    }
    viaProto = false;
  }

  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }

  @Override
  public ComponentInstanceAttemptId getComponentInstanceAttemptId() {
    InstanceControllerProtos.ComponentInstanceAttemptOrBuilder p = viaProto ? proto : builder;
    // Each call returns a new wrapper over the stored message, so edits to the returned object do
    // not reach this attempt unless it is set back.
    return (p.hasAttemptId()) ? new ComponentInstanceAttemptIdPBImpl(p.getAttemptId()) : null;
  }

  @Override
  public void setComponentInstanceAttemptId(ComponentInstanceAttemptId id) {
    maybeInitBuilder();
    if (id == null) {
      builder.clearAttemptId();
      return;
    }
    // Only ComponentInstanceAttemptIdPBImpl is accepted; any other subtype fails the cast with
    // ClassCastException. The id's current message is copied in, so later edits to id are not seen
    // here.
    builder.setAttemptId(((ComponentInstanceAttemptIdPBImpl)id).getProto());
  }
  
  @Override
  public ComponentState getState() {
    InstanceControllerProtos.ComponentInstanceAttemptOrBuilder p = viaProto ? proto : builder;
    // Mapping is by constant name, so both enums must declare the same names or valueOf throws
    // IllegalArgumentException.
    return (p.hasState()) ? 
        ComponentState.valueOf(p.getState().name()) : null;
  }

  @Override
  public void setState(ComponentState state) {
    maybeInitBuilder();
    if (state == null) {
      builder.clearState();
      return;
    }
    builder.setState(InstanceControllerProtos.ComponentInstanceAttempt.ComponentState.valueOf(state.name()));
  }
  
  @Override
  public long getVersion() {
    InstanceControllerProtos.ComponentInstanceAttemptOrBuilder p = viaProto ? proto : builder;
    // -1 stands for an unset version; a fresh attempt reports -1 until, say, setVersion(5) is
    // called.
    return (p.hasVersion()) ? p.getVersion() : -1;
  }

  @Override
  public void setVersion(long version) {
    maybeInitBuilder();
    // Passing -1 clears the field instead of storing it, which keeps -1 as the unset sentinel for
    // getVersion.
    if (version == -1) {
      builder.clearVersion();
      return;
    }
    builder.setVersion(version);
  }

  @Override
  public long getTimestamp() {
    InstanceControllerProtos.ComponentInstanceAttemptOrBuilder p = viaProto ? proto : builder;
    return (p.hasTimestamp()) ? p.getTimestamp() : -1;
  }

  @Override
  public void setTimestamp(long timestamp) {
    maybeInitBuilder();
    // Same sentinel as version: setTimestamp(-1) clears the field, and getTimestamp then returns
    // -1.
    if (timestamp == -1) {
      builder.clearTimestamp();
      return;
    }
    builder.setTimestamp(timestamp);
  }
  
  @Override
  protected void build() {
    // Drops the builder; the next setter rebuilds one from this message.
    proto = builder.build();
    builder = null;
    viaProto = true;
  }
  
  @Override
  public byte[] toBytes() {
    return this.getProto().toByteArray();
  }
  
  public static ComponentInstanceAttempt fromBytes(byte[] bytes) 
      throws InvalidProtocolBufferException {
    // Malformed bytes raise InvalidProtocolBufferException before any wrapper is made.
    InstanceControllerProtos.ComponentInstanceAttempt componentInstanceAttemptProto = 
        InstanceControllerProtos.ComponentInstanceAttempt.parseFrom(bytes);
    return new ComponentInstanceAttemptPBImpl(componentInstanceAttemptProto); 
  }

}
