/*
 * Wraps a protobuf Component message behind the Component record type, keeping data in either an
 * immutable proto or a mutable builder chosen by viaProto, as the other record wrappers do.
 * Scalar, enum and string-list fields go straight into the builder in their setters. The nested
 * component instances are instead held in a local list of ComponentInstance wrappers, filled
 * lazily from the message and copied back only when getProto runs mergeLocalToProto. Changes to
 * that list, or to the instances in it, therefore reach the serialized form through getProto,
 * toBytes or toString.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Component;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.ComponentRole;
import aws157.instancecontroller.common.record.ComponentType;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComponentPBImpl extends Component {

  private InstanceControllerProtos.Component proto = InstanceControllerProtos.Component.getDefaultInstance();
  private InstanceControllerProtos.Component.Builder builder = null;
  private boolean viaProto = false;

  /**
   * Null means not yet loaded or set; once non-null this list replaces the builder's instances
   * whenever the object is merged.
   */
  private List<ComponentInstance> componentInstances = null;
  private List<String> disallowedInstanceRoles = null;

  public ComponentPBImpl() {
    builder = InstanceControllerProtos.Component.newBuilder();
  }

  public ComponentPBImpl(InstanceControllerProtos.Component proto) {
    this.proto = proto;
    viaProto = true;
  }

  public InstanceControllerProtos.Component getProto() {
    mergeLocalToProto();
    // mergeLocalToProto has already built and marked proto current, so this returns that message.
    proto = viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }

  private void maybeInitBuilder() {
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.Component.newBuilder(proto);
    }
    viaProto = false;
  }

  private void mergeLocalToProto() {
    // A proto-backed object needs a builder before the local instance list can be written into it.
    if (viaProto)
      maybeInitBuilder();
    mergeLocalToBuilder();
    proto = builder.build();
    viaProto = true;
  }
  
  private void mergeLocalToBuilder() {
    // A null list means instances were never loaded or set, so the message's own instances stay as
    // they are.
    if (componentInstances != null) {
      addComponentInstancesToProto();
    }
  }
  
  private ComponentInstancePBImpl convertFromProtoFormat(InstanceControllerProtos.ComponentInstance p) {
    return new ComponentInstancePBImpl(p);
  }
  
  private InstanceControllerProtos.ComponentInstance convertToProtoFormat(ComponentInstance t) {
    // Only ComponentInstancePBImpl elements are supported; any other ComponentInstance subtype
    // fails the cast with ClassCastException.
    return ((ComponentInstancePBImpl) t).getProto();
  }
  
  private void addComponentInstancesToProto() {
    maybeInitBuilder();
    // Existing instances are cleared first so the list replaces what the builder held; a message
    // with 3 instances and a local list of 2 ends with 2.
    builder.clearInstances();
    if (null == componentInstances)
      return;
    // A lazy iterable converts each wrapper to its message while addAllInstances walks it, so no
    // intermediate list is built.
    Iterable<InstanceControllerProtos.ComponentInstance> iterable = 
        new Iterable<InstanceControllerProtos.ComponentInstance>() {
      @Override
      public Iterator<InstanceControllerProtos.ComponentInstance> iterator() {
        return new Iterator<InstanceControllerProtos.ComponentInstance>() {
          Iterator<ComponentInstance> iter = componentInstances.iterator();
          @Override
          public boolean hasNext() {
            return iter.hasNext();
          }
          @Override
          public InstanceControllerProtos.ComponentInstance next() {
            return convertToProtoFormat(iter.next());
          }
          @Override
          public void remove() {
            // Removal is refused because the iterable only feeds addAllInstances.
            throw new UnsupportedOperationException();
          }
        };
      }
    };
    builder.addAllInstances(iterable);
  }
  
  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }
  
  @Override
  public String getName() {
    InstanceControllerProtos.ComponentOrBuilder p = viaProto ? proto : builder;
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
  public String getAppName() {
    InstanceControllerProtos.ComponentOrBuilder p = viaProto ? proto : builder;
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
  public ComponentType getType() {
    InstanceControllerProtos.ComponentOrBuilder p = viaProto ? proto : builder;
    // The protobuf enum is mapped by constant name, so both enums must share names or valueOf
    // throws IllegalArgumentException.
    return (p.hasType()) ? 
        ComponentType.valueOf(p.getType().name()) : null;
  }

  @Override
  public void setType(ComponentType type) {
    maybeInitBuilder();
    if (type == null) {
      builder.clearType();
      return;
    }
    builder.setType(InstanceControllerProtos.Component.ComponentType.valueOf(type.name()));
  }
  
  @Override
  public ComponentRole getRole() {
    InstanceControllerProtos.ComponentOrBuilder p = viaProto ? proto : builder;
    return (p.hasRole()) ? 
        ComponentRole.valueOf(p.getRole().name()) : null;
  }

  @Override
  public void setRole(ComponentRole role) {
    maybeInitBuilder();
    if (role == null) {
      builder.clearRole();
      return;
    }
    builder.setRole(InstanceControllerProtos.Component.ComponentRole.valueOf(role.name()));
  }  

  @Override
  public int getExpectedNum() {
    InstanceControllerProtos.ComponentOrBuilder p = viaProto ? proto : builder;
    // -1 marks an unset expected count; setExpectedNum(-1) clears the field, and this getter then
    // returns -1 again.
    return (p.hasExpectedNum()) ? p.getExpectedNum() : -1;
  }

  @Override
  public void setExpectedNum(int expectedNum) {
    maybeInitBuilder();
    if (expectedNum == -1) {
      builder.clearExpectedNum();
      return;
    }
    builder.setExpectedNum(expectedNum);
  }
  
  @Override
  public List<String> getCollocatedComponents() {
    InstanceControllerProtos.ComponentOrBuilder p = viaProto ? proto : builder;
    // Reads the list from whichever of proto or builder is current; changes go through
    // setCollocatedComponents.
    return p.getCollocatedComponentsList();
  }
  
  @Override
  public void setCollocatedComponents(List<String> collocatedComponents) {
    maybeInitBuilder();
    // The field is cleared before adding, so the given list replaces the old one; null and empty
    // both leave it cleared.
    builder.clearCollocatedComponents();
    if (collocatedComponents == null || collocatedComponents.isEmpty())
      return;
    builder.addAllCollocatedComponents(collocatedComponents);
  }
  
  @Override
  public List<String> getDependentComponents() {
    InstanceControllerProtos.ComponentOrBuilder p = viaProto ? proto : builder;
    return p.getDependentComponentsList();
  }
  
  @Override
  public void setDependentComponents(List<String> dependentComponents) {
    maybeInitBuilder();
    // Same replace semantics as collocated components: clear first, and null or empty leaves the
    // field empty.
    builder.clearDependentComponents();
    if (dependentComponents == null || dependentComponents.isEmpty())
      return;
    builder.addAllDependentComponents(dependentComponents);
  }
  
  private void initComponentInstances() {
    if (this.componentInstances != null) {
      return;
    }
    List<InstanceControllerProtos.ComponentInstance> list =
        ((InstanceControllerProtos.ComponentOrBuilder) (viaProto ? proto : builder)).getInstancesList();
    this.componentInstances = new ArrayList<ComponentInstance>();

    for (InstanceControllerProtos.ComponentInstance ci : list) {
      this.componentInstances.add(convertFromProtoFormat(ci));
    }
  }
  
  @Override
  public List<ComponentInstance> getComponentInstances() {
    initComponentInstances();
    // The cached list itself is returned, so adding or removing entries changes what the next
    // getProto writes.
    return this.componentInstances;
  }
  
  @Override
  public void setComponentInstances(List<ComponentInstance> componentInstances) {
    // Null clears the builder's instances and resets the local list, so the next get reloads from
    // the now-empty builder and returns an empty list.
    if (componentInstances == null) {
      maybeInitBuilder();
      builder.clearInstances();
    }
    // A non-null list is not copied into the builder here; it is written only when getProto merges
    // it.
    this.componentInstances = componentInstances;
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
  
  public static Component fromBytes(byte[] bytes) 
      throws InvalidProtocolBufferException {
    // Malformed bytes raise InvalidProtocolBufferException; instances are wrapped lazily on the
    // first getComponentInstances.
    InstanceControllerProtos.Component componentProto = 
        InstanceControllerProtos.Component.parseFrom(bytes);
    return new ComponentPBImpl(componentProto); 
  }
  
  @Override
  public List<String> getDisallowedInstanceRoles() {
  	InstanceControllerProtos.ComponentOrBuilder p = viaProto ? proto : builder;
    // Reads from whichever of proto or builder is current; changes go through
    // setDisallowedInstanceRoles.
    return p.getDisallowedInstanceRolesList();
  }
    
  @Override
  public void setDisallowedInstanceRoles(List<String> disallowedInstanceRoles) {
  	maybeInitBuilder();
  	// Clearing first makes the given list replace the old one; null and empty both leave the field
  	// empty.
  	builder.clearDisallowedInstanceRoles();
    if (disallowedInstanceRoles == null || disallowedInstanceRoles.isEmpty())
      return;
    builder.addAllDisallowedInstanceRoles(disallowedInstanceRoles);
  }

}
