/*
 * Wraps a protobuf ComponentInstance message, holding a component name, app name and id, behind
 * the ComponentInstance record type. Data lives either in the immutable proto or in a mutable
 * builder, and viaProto tells getters which to read. Setters copy into a builder through
 * maybeInitBuilder, while getProto, via mergeLocalToProto, builds the builder back into proto;
 * bytes round-trip through toBytes and fromBytes.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ComponentInstance;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

public class ComponentInstancePBImpl extends ComponentInstance {

  private InstanceControllerProtos.ComponentInstance proto = InstanceControllerProtos.ComponentInstance.getDefaultInstance();
  private InstanceControllerProtos.ComponentInstance.Builder builder = null;
  private boolean viaProto = false;

  public ComponentInstancePBImpl() {
    builder = InstanceControllerProtos.ComponentInstance.newBuilder();
  }

  public ComponentInstancePBImpl(InstanceControllerProtos.ComponentInstance proto) {
    this.proto = proto;
    viaProto = true;
  }

  public InstanceControllerProtos.ComponentInstance getProto() {
    // mergeLocalToProto already builds and sets viaProto, so the ternary below just returns that
    // message.
    mergeLocalToProto();
    proto = viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }

  private void maybeInitBuilder() {
    // A builder made while proto was current may be stale, so it is rebuilt from proto; a builder
    // with pending edits is kept.
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.ComponentInstance.newBuilder(proto);
    }
    viaProto = false;
  }

  private void mergeLocalToProto() {
    // When proto is current a builder is made from it first, so the build below has a builder to
    // work from even after build() has set it to null.
    if (viaProto) {
      maybeInitBuilder();
    }
    proto = builder.build();
    viaProto = true;
  }
  
  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }
  
  @Override
  public void setComponentName(String componentName) {
    maybeInitBuilder();
    // Null clears the field, and getComponentName then reports null again.
    if (componentName == null) {
      builder.clearComponentName();
      return;
    }
    builder.setComponentName(componentName);
  }
  
  @Override
  public String getComponentName() {
    InstanceControllerProtos.ComponentInstanceOrBuilder p = viaProto ? proto : builder;
    // An unset name returns null rather than an empty string.
    return (p.hasComponentName()) ? p.getComponentName() : null;
  }
  
  @Override
  public void setAppName(String appName) {
    maybeInitBuilder();
    if (appName == null) {
      builder.clearAppName();
      return;
    }
    builder.setAppName(appName);
  }
  
  @Override
  public String getAppName() {
    InstanceControllerProtos.ComponentInstanceOrBuilder p = viaProto ? proto : builder;
    return (p.hasAppName()) ? p.getAppName() : null;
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
  public String getId() {
    InstanceControllerProtos.ComponentInstanceOrBuilder p = viaProto ? proto : builder;
    return (p.hasId()) ? p.getId() : null;
  }
  
  @Override
  protected void build() {
    // Drops the builder and marks proto current; the next setter rebuilds a builder from proto.
    proto = builder.build();
    builder = null;
    viaProto = true;
  }
  
  @Override
  public byte[] toBytes() {
    return this.getProto().toByteArray();
  }
  
  public static ComponentInstance fromBytes(byte[] bytes) 
      throws InvalidProtocolBufferException {
    // Malformed bytes raise InvalidProtocolBufferException; a parsed result starts proto-backed.
    InstanceControllerProtos.ComponentInstance componentInstanceProto = 
        InstanceControllerProtos.ComponentInstance.parseFrom(bytes);
    return new ComponentInstancePBImpl(componentInstanceProto); 
  }
  
}
