/*
 * Wraps a protobuf Application message behind the Application record type, with either the built
 * message or a builder as the current copy, as viaProto records. Getters read whichever copy is
 * current, and setters first call maybeInitBuilder, which seeds a builder from the message.
 * Components are exposed as a cached list of ComponentPBImpl wrappers that is written back into
 * the builder only when getProto runs, so toString and toBytes, which both go through getProto,
 * see edits to that list.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Application;
import aws157.instancecontroller.common.record.Component;

import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.Iterator;
import java.util.List;

public class ApplicationPBImpl extends Application {

  /**
   * Starts as the empty default message so that maybeInitBuilder can always seed a builder from
   * it.
   */
  private InstanceControllerProtos.Application proto =
      InstanceControllerProtos.Application.getDefaultInstance();
  private InstanceControllerProtos.Application.Builder builder = null;
  /**
   * True when proto is the current copy; false when builder holds the latest fields.
   */
  private boolean viaProto = false;

  /**
   * Null means not yet loaded or set; once non-null it replaces the stored components at every
   * getProto.
   */
  private List<Component> components = null;

  public ApplicationPBImpl() {
    builder = InstanceControllerProtos.Application.newBuilder();
  }

  public ApplicationPBImpl(InstanceControllerProtos.Application proto) {
    this.proto = proto;
    viaProto = true;
  }

  public InstanceControllerProtos.Application getProto() {
      mergeLocalToProto();
      proto = viaProto ? proto : builder.build();
      viaProto = true;
      return proto;
  }
  
  private void maybeInitBuilder() {
    if (viaProto || builder == null) {
      // Copying proto keeps the fields already stored, so a setter changes only its own field.
      builder = InstanceControllerProtos.Application.newBuilder(proto);
    }
    viaProto = false;
  }

  private void mergeLocalToProto() {
    if (viaProto) maybeInitBuilder();
    mergeLocalToBuilder();
    proto = builder.build();
    viaProto = true;
  }

  private void mergeLocalToBuilder() {
    if (components != null) {
      addComponentsToProto();
    }
  }

  private ComponentPBImpl convertFromProtoFormat(InstanceControllerProtos.Component p) {
    return new ComponentPBImpl(p);
  }

  private InstanceControllerProtos.Component convertToProtoFormat(Component t) {
    // Every list element must be a ComponentPBImpl, or this cast throws ClassCastException.
    return ((ComponentPBImpl)t).getProto();
  }
  
  private void addComponentsToProto() {
    maybeInitBuilder();
    builder.clearComponents();
    if (null == components)
      return;
    // Converts each wrapper only as the builder walks the list, so no separate list of messages is
    // built first.
    Iterable<InstanceControllerProtos.Component> iterable =
        new Iterable<InstanceControllerProtos.Component>() {
      @Override
      public Iterator<InstanceControllerProtos.Component> iterator() {
        return new Iterator<InstanceControllerProtos.Component>() {

          Iterator<Component> iter = components.iterator();

          @Override
          public boolean hasNext() {
            return iter.hasNext();
          }

          @Override
          public InstanceControllerProtos.Component next() {
            return convertToProtoFormat(iter.next());
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();

          }
        };

      }
    };
    builder.addAllComponents(iterable);
  }

  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }

  @Override
  public String getAppName() {
    InstanceControllerProtos.ApplicationOrBuilder p = viaProto ? proto : builder;
    return (p.hasAppName()) ? p.getAppName() : null;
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
  public List<Component> getComponents() {
    // Built once from the current copy; an empty stored list yields an empty list, not null.
    if (components == null) {
      InstanceControllerProtos.ApplicationOrBuilder p = viaProto ? proto : builder;
      List<InstanceControllerProtos.Component> list = p.getComponentsList();
      components = Lists.newArrayList();

      for (InstanceControllerProtos.Component c : list) {
        components.add(convertFromProtoFormat(c));
      }
    }
    // The cached list itself is returned, so adding to it changes what the next getProto writes.
    return components;
  }

  @Override
  public void setComponents(List<Component> components) {
    maybeInitBuilder();
    // Null empties the stored components; a non-null list reaches the builder only at the next
    // getProto.
    if (components == null)
      builder.clearComponents();
    this.components = components;
  }

  @Override
  protected void build() {
    // Freezes the builder's fields without merging the cached components, and drops the builder so
    // the next setter reseeds one from proto.
    proto = builder.build();
    builder = null;
    viaProto = true;
  }
  
  @Override
  public byte[] toBytes() {
    return getProto().toByteArray();
  }
  
  public static Application fromBytes(byte[] bytes) throws InvalidProtocolBufferException {
    InstanceControllerProtos.Application applicationProto =
        InstanceControllerProtos.Application.parseFrom(bytes);
    return new ApplicationPBImpl(applicationProto);
  }
}
