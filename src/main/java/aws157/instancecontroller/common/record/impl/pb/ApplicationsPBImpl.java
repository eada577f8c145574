/*
 * Wraps a protobuf Applications message, keeping its scalar fields in a message or builder as the
 * event wrapper does, but holding the server and client component lists as local lists of
 * Component wrappers. Each list is filled from the protobuf data on its first get and afterwards
 * returned by reference, so callers can edit it in place. Nothing from the lists reaches the
 * builder until getProto runs mergeLocalToProto, which rewrites each cached list into the builder
 * and builds a new message.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.Component;

import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.Iterator;
import java.util.List;

public class ApplicationsPBImpl extends Applications {    
  
  private InstanceControllerProtos.Applications proto = InstanceControllerProtos.Applications.getDefaultInstance();
  private InstanceControllerProtos.Applications.Builder builder = null;
  private boolean viaProto = false;
  /**
   * Cached component lists; null means not loaded or not set, and a non-null list replaces the
   * matching protobuf field on the next merge.
   */
  private List<Component> serverComponents = null;
  private List<Component> clientComponents = null;
  
  public ApplicationsPBImpl() {
    builder = InstanceControllerProtos.Applications.newBuilder();
  }

  public ApplicationsPBImpl(InstanceControllerProtos.Applications proto) {
    this.proto = proto;
    viaProto = true;
  }
  
  /**
   * mergeLocalToProto already leaves viaProto true, so the freshly built proto is what gets
   * returned.
   */
  public InstanceControllerProtos.Applications getProto() {
    mergeLocalToProto();
    proto = viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }
  
  private void maybeInitBuilder() {
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.Applications.newBuilder(proto);
    }
    viaProto = false;
  }
  
  /**
   * A builder must exist before the lists are written into it, and the build afterwards captures
   * both the scalar setters and the list contents.
   */
  private void mergeLocalToProto() {
    if (viaProto) maybeInitBuilder();
    mergeLocalToBuilder();
    proto = builder.build();
    viaProto = true;
  }
  
  private void mergeLocalToBuilder() {
    if (serverComponents != null) {
      addServerComponentsToProto();
    } 
    if (clientComponents != null) {
      addClientComponentsToProto();
    }
  }  
  
  private ComponentPBImpl convertFromProtoFormat(InstanceControllerProtos.Component p) {
    return new ComponentPBImpl(p);
  }

  private InstanceControllerProtos.Component convertToProtoFormat(Component t) {
    return ((ComponentPBImpl)t).getProto();
  }

  /**
   * Converts lazily as addAll iterates, so each Component is cast to ComponentPBImpl and turned
   * into a message only at merge time; an element of any other type throws ClassCastException
   * then, not when the list was set. remove is unsupported.
   */
  private Iterable<InstanceControllerProtos.Component> getComponentIterable(final List<Component> components) {
    return new Iterable<InstanceControllerProtos.Component>() {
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
  }
  
  private void addServerComponentsToProto() {
    maybeInitBuilder();
    // Clears before adding, so repeated merges replace the list instead of duplicating it: merging
    // a three-element list twice still leaves three.
    builder.clearServerComponents();
    if (null == serverComponents)   
      return;
    builder.addAllServerComponents(getComponentIterable(serverComponents));
  }
  
  private void addClientComponentsToProto() {
    maybeInitBuilder();
    builder.clearClientComponents();
    if (null == clientComponents)   
      return;
    builder.addAllClientComponents(getComponentIterable(clientComponents));
  }
  
  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }
  
  @Override
  public String getName() {
    InstanceControllerProtos.ApplicationsOrBuilder p = viaProto ? proto : builder;
    return p.hasName() ? p.getName() : null;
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
    InstanceControllerProtos.ApplicationsOrBuilder p = viaProto ? proto : builder;
    return p.hasId() ? p.getId() : null;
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
  public List<Component> getServerComponents() {
    // Loads once by converting every message in the current list into a ComponentPBImpl; later
    // calls return the same cached list.
    if (serverComponents == null) {
      List<InstanceControllerProtos.Component> list =
          ((InstanceControllerProtos.ApplicationsOrBuilder) (viaProto ? proto : builder)).getServerComponentsList();
      serverComponents = Lists.newArrayList();     
      for (InstanceControllerProtos.Component c : list) {
        serverComponents.add(convertFromProtoFormat(c));
      }
    }
    return serverComponents;
  }

  @Override
  public void setServerComponents(List<Component> components) {
    // Null clears the protobuf field and resets the cache, so the next get loads an empty list; a
    // non-null list is only cached and is written on the next getProto.
    if (components == null) {
      maybeInitBuilder();
      builder.clearServerComponents();
    }
    this.serverComponents = components;
  }
  
  @Override
  public List<Component> getClientComponents() {
    if (clientComponents == null) {
      List<InstanceControllerProtos.Component> list =
          ((InstanceControllerProtos.ApplicationsOrBuilder) (viaProto ? proto : builder)).getClientComponentsList();
      clientComponents = Lists.newArrayList();
      for (InstanceControllerProtos.Component c : list) {
        clientComponents.add(convertFromProtoFormat(c));
      }
    }
    return clientComponents;
  }

  @Override
  public void setClientComponents(List<Component> components) {
    if (components == null) {
      maybeInitBuilder();
      builder.clearClientComponents();
    }
    this.clientComponents = components;
  }
  
  @Override
  protected void build() {
    proto = builder.build();
    builder = null;
    viaProto = true;
  }

  @Override
  public byte[] toBytes() {
    return getProto().toByteArray();
  }

  /**
   * Parses wire bytes into a message and wraps it; the component lists load on their first get.
   */
  public static Applications fromBytes(byte[] bytes) throws InvalidProtocolBufferException {
    InstanceControllerProtos.Applications applicationsProto = InstanceControllerProtos.Applications.parseFrom(bytes);
    return new ApplicationsPBImpl(applicationsProto);
  }

}
