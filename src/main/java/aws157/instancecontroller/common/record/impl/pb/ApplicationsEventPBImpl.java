/*
 * Wraps a protobuf ApplicationsEvent message behind the ApplicationsEvent record type, holding
 * either an immutable message or a mutable builder seeded from it. Getters read whichever of the
 * two is current, as selected by viaProto, and report absent fields as null, or as -1 for the
 * version. Each setter first calls maybeInitBuilder, which copies the current message into a fresh
 * builder when needed, so edits never alter a message already handed out. Nested records are
 * stored as the protobuf messages taken from the PBImpl wrappers passed in. getProto, toBytes and
 * fromBytes convert between the wrapper, the message and wire bytes.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsEvent;
import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.ComponentInstanceAttemptId;
import aws157.instancecontroller.common.record.Instance;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.List;

import javax.annotation.Nullable;

public class ApplicationsEventPBImpl extends ApplicationsEvent {
  
  /**
   * Current message; it starts as the default instance with every field unset and is replaced
   * whenever the builder is built.
   */
  private InstanceControllerProtos.ApplicationsEvent proto = InstanceControllerProtos.ApplicationsEvent.getDefaultInstance();
  /**
   * Holds pending edits; it is null until a setter or getProto seeds it, and build() sets it back
   * to null.
   */
  private InstanceControllerProtos.ApplicationsEvent.Builder builder = null;
  /**
   * True when proto holds the latest state and the builder must not be read; false once
   * maybeInitBuilder has run and edits go to the builder.
   */
  boolean viaProto = false;
  
  /**
   * Starts in builder mode with an empty builder, so getters read the builder until getProto or
   * build runs.
   */
  public ApplicationsEventPBImpl() {
    builder = InstanceControllerProtos.ApplicationsEvent.newBuilder();
  }
  
  /**
   * Starts in message mode; the first setter copies this message into a new builder before
   * changing anything.
   */
  public ApplicationsEventPBImpl(InstanceControllerProtos.ApplicationsEvent proto) {
    this.proto = proto;
    viaProto = true;
  }
  
  /**
   * Always builds from the builder: maybeInitBuilder switches to builder mode, then the built
   * result is stored and the wrapper returns to message mode.
   */
  public InstanceControllerProtos.ApplicationsEvent getProto() {
    this.maybeInitBuilder();
    proto = viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }
  /**
   * Creates a builder copied from proto when proto is current or no builder exists; otherwise it
   * keeps the existing builder and its pending edits. For example, after getProto viaProto is
   * true, so the next setter gets a new builder that already has every field set so far.
   */
  private void maybeInitBuilder() {
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.ApplicationsEvent.newBuilder(proto);
    }
    viaProto = false;
  }
  
  @Override
  public String toString() {
    // Prints the current state in text format, which also switches the wrapper to message mode
    // through getProto.
    return TextFormat.printToString(getProto());
  }
  
  @Override
  public String getName() {
    // Reads the builder while edits are pending so unbuilt changes are visible; an unset name
    // gives null rather than the protobuf default.
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    return p.hasName() ? p.getName() : null;
  }

  @Override
  public void setName(String name) {
    maybeInitBuilder();
    // Null clears the field, so getName returns null again.
    if (name == null) {
      builder.clearName();
      return;
    }
    builder.setName(name);
  }

  @Override
  public ApplicationsEventType getType() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    // Converts between the record enum and the protobuf enum by constant name; Enum.valueOf throws
    // IllegalArgumentException when a name has no match.
    return p.hasType() ? ApplicationsEventType.valueOf(p.getType().name()) : null;
  }

  @Override
  public void setType(ApplicationsEventType type) {
    maybeInitBuilder();
    if (type == null) {
      builder.clearType();
      return;
    }
    builder.setType(InstanceControllerProtos.ApplicationsEvent.ApplicationsEventType.valueOf(type.name()));
  }
  
  @Override
  public ComponentInstanceAttemptId getComponentInstanceAttemptId() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    // Builds a new wrapper around the nested message on every call; an absent id gives null.
    return p.hasComponentInstanceAttemptId() 
        ? new ComponentInstanceAttemptIdPBImpl(p.getComponentInstanceAttemptId()) 
        : null;
  }

  @Override
  public void setComponentInstanceAttemptId(ComponentInstanceAttemptId componentInstanceAttemptId) {
    maybeInitBuilder();
    if (componentInstanceAttemptId == null) {
      builder.clearComponentInstanceAttemptId();
      return;
    }
    // The argument must be a ComponentInstanceAttemptIdPBImpl or the cast throws
    // ClassCastException; its built message is stored, not the wrapper itself.
    builder.setComponentInstanceAttemptId(((ComponentInstanceAttemptIdPBImpl)componentInstanceAttemptId).getProto());
  }

  @Override
  public ApplicationsAllocation getApplicationsAllocation() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    return p.hasApplicationsAllocation()
        ? new ApplicationsAllocationPBImpl(p.getApplicationsAllocation()) : null;
  }

  @Override
  public void setApplicationsAllocation(ApplicationsAllocation applicationsAllocation) {
    maybeInitBuilder();
    if (applicationsAllocation == null) {
      builder.clearApplicationsAllocation();
      return;
    }
    // Same cast rule as the attempt id: only an ApplicationsAllocationPBImpl is accepted.
    builder.setApplicationsAllocation(((ApplicationsAllocationPBImpl) applicationsAllocation).getProto());
  }
  
  @Override
  public InstanceControllerProtos.ClusterConfiguration getClusterConfiguration() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    // Protobuf-typed fields are returned as-is, with null standing for an unset field.
    return p.hasClusterConfiguration()
        ? p.getClusterConfiguration() : null;
  }

  @Override
  public void setClusterConfiguration(InstanceControllerProtos.ClusterConfiguration clusterConfiguration) {
    maybeInitBuilder();
    if (clusterConfiguration == null) {
      builder.clearClusterConfiguration();
      return;
    }
    builder.setClusterConfiguration(clusterConfiguration);    
  }

  @Override
  public InstanceControllerProtos.Topology getTopology() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    return p.hasTopology()
        ? p.getTopology() : null;
  }

  @Override
  public void setTopology(InstanceControllerProtos.Topology top) {
    maybeInitBuilder();
    if (top == null) {
      builder.clearTopology();
      return;
    }
    builder.setTopology(top);        
  }
  
  @Override
  public String getMessage() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    return p.hasMessage() ? p.getMessage() : null;
  }

  @Override
  public void setMessage(String message) {
    maybeInitBuilder();
    // Unlike setName, an empty string also clears the field, so setMessage("") makes getMessage
    // return null.
    if (Strings.isNullOrEmpty(message)) {
      builder.clearMessage();
      return;
    }
    builder.setMessage(message);
  }

  @Override
  public List<ComponentInstanceAttempt> getServerComponentAttempts() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    // Lists.transform gives a lazy view, so each element access wraps the protobuf entry in a new
    // ComponentInstanceAttemptPBImpl.
    return p.getServerComponentAttemptsList() == null ? null : Lists.transform(p.getServerComponentAttemptsList(), 
        new Function<InstanceControllerProtos.ComponentInstanceAttempt,ComponentInstanceAttempt>() {
      @Override
      @Nullable
      public ComponentInstanceAttempt apply(@Nullable InstanceControllerProtos.ComponentInstanceAttempt input) {
        return (ComponentInstanceAttempt) new ComponentInstanceAttemptPBImpl(input);
      }      
    });
  }

  @Override
  public void setServerComponentAttempts(List<ComponentInstanceAttempt> serverComponentAttempts) {
    maybeInitBuilder();
    if (serverComponentAttempts == null) {
      builder.clearServerComponentAttempts();
      return;
    }
    // The view is lazy, so the casts in apply run only while addAll iterates it; an element that
    // is not a ComponentInstanceAttemptPBImpl throws ClassCastException at that point.
    List<InstanceControllerProtos.ComponentInstanceAttempt> protos = Lists.transform(serverComponentAttempts, 
        new Function<ComponentInstanceAttempt,InstanceControllerProtos.ComponentInstanceAttempt>() {
      @Override
      @Nullable
      public InstanceControllerProtos.ComponentInstanceAttempt apply(ComponentInstanceAttempt input) {
        return ((ComponentInstanceAttemptPBImpl) input).getProto();
      }      
    });
    // Replaces any attempts already in the builder.
    builder.clearServerComponentAttempts().addAllServerComponentAttempts(protos);
  }

  @Override
  public List<ComponentInstanceAttempt> getClientComponentAttempts() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    return p.getClientComponentAttemptsList() == null ? null : Lists.transform(p.getClientComponentAttemptsList(), 
        new Function<InstanceControllerProtos.ComponentInstanceAttempt,ComponentInstanceAttempt>() {
      @Override
      @Nullable
      public ComponentInstanceAttempt apply(@Nullable InstanceControllerProtos.ComponentInstanceAttempt input) {
        return (ComponentInstanceAttempt) new ComponentInstanceAttemptPBImpl(input);
      }      
    });
  }

  @Override
  public void setClientComponentAttempts(List<ComponentInstanceAttempt> clientComponentAttempts) {
    maybeInitBuilder();
    if (clientComponentAttempts == null) {
      builder.clearClientComponentAttempts();
      return;
    }
    List<InstanceControllerProtos.ComponentInstanceAttempt> protos = Lists.transform(clientComponentAttempts, 
        new Function<ComponentInstanceAttempt,InstanceControllerProtos.ComponentInstanceAttempt>() {
      @Override
      @Nullable
      public InstanceControllerProtos.ComponentInstanceAttempt apply(ComponentInstanceAttempt input) {
        return ((ComponentInstanceAttemptPBImpl) input).getProto();
      }      
    });
    // Clearing first makes this a replacement rather than an append: setting two attempts after
    // three leaves two.
    builder.clearClientComponentAttempts().addAllClientComponentAttempts(protos);  
  }

  @Override
  public List<Instance> getInstances() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    // Wraps each Instance message in a new InstancePBImpl lazily, in the same way as the attempt
    // getters.
    return p.getClientComponentAttemptsList() == null ? null : Lists.transform(p.getInstancesList(), 
        new Function<InstanceControllerProtos.Instance, Instance>() {
      @Override
      @Nullable
      public Instance apply(@Nullable InstanceControllerProtos.Instance input) {
        return (Instance) new InstancePBImpl(input);
      }      
    });
  }

  @Override
  public void setInstances(List<Instance> instances) {
    maybeInitBuilder();
    if (instances == null) {
      builder.clearInstances();
      return;
    }
    List<InstanceControllerProtos.Instance> protos = Lists.transform(instances, 
        new Function<Instance,InstanceControllerProtos.Instance>() {
      @Override
      @Nullable
      public InstanceControllerProtos.Instance apply(Instance input) {
        return ((InstancePBImpl) input).getProto();
      }      
    });
    // Replaces like the other list setters. Every element must be an InstancePBImpl.
    builder.clearInstances().addAllInstances(protos);  
  }

  @Override
  public String getInstanceId() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    return p.hasInstanceId() ? p.getInstanceId() : null;
  }

  @Override
  public void setInstanceId(String instanceId) {
    maybeInitBuilder();
    // Both null and empty clear the instance id, as in setMessage.
    if (Strings.isNullOrEmpty(instanceId)) {
      builder.clearInstanceId();
      return;
    }
    builder.setInstanceId(instanceId);
  }
  
  @Override
  public long getVersion() {
    InstanceControllerProtos.ApplicationsEventOrBuilder p = viaProto ? proto : builder;
    // Returns -1 when no version is set, so a stored -1 reads the same as an unset version.
    return p.hasVersion() ? p.getVersion() : -1;
  }

  @Override
  public void setVersion(long version) {
    maybeInitBuilder();
    // Has no clear path because the parameter is a primitive; every value, including -1, is stored
    // and makes hasVersion true.
    builder.setVersion(version);
  }

  @Override
  protected void build() {
    proto = builder.build();
    builder = null;
    viaProto = true;
  }

  @Override
  public byte[] toBytes() {
    // Serializes the result of getProto, so pending edits are included.
    return getProto().toByteArray();
  }

  /**
   * The protobuf parser throws InvalidProtocolBufferException on malformed input; a parsed message
   * is wrapped in message mode.
   */
  public static ApplicationsEvent fromBytes(byte[] bytes) throws InvalidProtocolBufferException {
    InstanceControllerProtos.ApplicationsEvent event = InstanceControllerProtos.ApplicationsEvent.parseFrom(bytes);
    return new ApplicationsEventPBImpl(event);
  }
}
