/*
 * Wraps a protobuf ApplicationsAllocation message that holds two repeated InstanceAllocation
 * fields, one for servers and one for clients. As in the other record wrappers, viaProto marks
 * whether the built message or a builder is current, and setters go through maybeInitBuilder. Each
 * list is exposed as a cached list of InstanceAllocationPBImpl wrappers; getProto calls
 * mergeLocalToProto, which rewrites each non-null cached list into the builder through a lazily
 * converting iterable before building, so edits to those lists show up in toString and toBytes.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.InstanceAllocation;

import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.Iterator;
import java.util.List;

public class ApplicationsAllocationPBImpl extends ApplicationsAllocation {

  private InstanceControllerProtos.ApplicationsAllocation proto =
      InstanceControllerProtos.ApplicationsAllocation.getDefaultInstance();
  private InstanceControllerProtos.ApplicationsAllocation.Builder builder = null;
  private boolean viaProto = false;

  /**
   * Null means not loaded or set; once non-null it overrides the stored server allocations at
   * every getProto.
   */
  private List<InstanceAllocation> serverAllocations = null;
  private List<InstanceAllocation> clientAllocations = null;

  public ApplicationsAllocationPBImpl() {
    builder = InstanceControllerProtos.ApplicationsAllocation.newBuilder();
  }

  public ApplicationsAllocationPBImpl(InstanceControllerProtos.ApplicationsAllocation proto) {
    this.proto = proto;
    viaProto = true;
  }

  public InstanceControllerProtos.ApplicationsAllocation getProto() {
    mergeLocalToProto();
    proto = viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }

  private void maybeInitBuilder() {
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.ApplicationsAllocation.newBuilder(proto);
    }
    viaProto = false;
  }

  private void mergeLocalToProto() {
    if (viaProto)
      maybeInitBuilder();
    mergeLocalToBuilder();
    // Building here leaves viaProto true, so the ternary in getProto just keeps this message.
    proto = builder.build();
    viaProto = true;
  }

  private void mergeLocalToBuilder() {
    // A list never loaded or set is skipped, so its stored entries stay untouched in the builder.
    if (serverAllocations != null) {
      addServerAllocationsToProto();
    }
    if (clientAllocations != null) {
      addClientAllocationsToProto();
    }
  }

  private InstanceAllocationPBImpl convertFromProtoFormat(InstanceControllerProtos.InstanceAllocation p) {
    return new InstanceAllocationPBImpl(p);
  }

  private InstanceControllerProtos.InstanceAllocation convertToProtoFormat(InstanceAllocation t) {
    // Elements must be InstanceAllocationPBImpl, or the cast throws ClassCastException.
    return ((InstanceAllocationPBImpl)t).getProto();
  }
  
  /**
   * Shared by both lists: the returned iterable converts each wrapper to its message only as the
   * builder iterates, and its iterator does not support remove.
   */
  private Iterable<InstanceControllerProtos.InstanceAllocation> getInstanceAllocationIterable(
      final List<InstanceAllocation> allocations) {
    return new Iterable<InstanceControllerProtos.InstanceAllocation>() {
      @Override
      public Iterator<InstanceControllerProtos.InstanceAllocation> iterator() {
        return new Iterator<InstanceControllerProtos.InstanceAllocation>() {

          Iterator<InstanceAllocation> iter = allocations.iterator();

          @Override
          public boolean hasNext() {
            return iter.hasNext();
          }

          @Override
          public InstanceControllerProtos.InstanceAllocation next() {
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
  
  private void addServerAllocationsToProto() {
    maybeInitBuilder();
    // Clearing first makes this a full replacement, so an element removed from the cached list
    // also disappears from the message.
    builder.clearServerAllocations();
    if (null == serverAllocations)
      return;
    builder.addAllServerAllocations(getInstanceAllocationIterable(serverAllocations));
  }
  
  private void addClientAllocationsToProto() {
    maybeInitBuilder();
    builder.clearClientAllocations();
    if (null == clientAllocations)
      return;
    builder.addAllClientAllocations(getInstanceAllocationIterable(clientAllocations));
  }

  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }

  @Override
  public List<InstanceAllocation> getServerAllocations() {
    if (serverAllocations == null) {
      InstanceControllerProtos.ApplicationsAllocationOrBuilder p = viaProto ? proto : builder;
      List<InstanceControllerProtos.InstanceAllocation> list = p.getServerAllocationsList();
      // An empty stored list leaves the cache null, so this getter returns null rather than an
      // empty list, and the next call reads the protobuf copy again.
      if (list != null && !list.isEmpty()) {
        serverAllocations = Lists.newArrayList();
        for (InstanceControllerProtos.InstanceAllocation ia : list) {
          serverAllocations.add(convertFromProtoFormat(ia));
        }
      }
    }
    return serverAllocations;
  }

  @Override
  public void setServerAllocations(List<InstanceAllocation> serverAllocations) {
    maybeInitBuilder();
    if (serverAllocations == null)
      builder.clearServerAllocations();
    // Null clears both the builder field and the cache; a non-null list is written in only at the
    // next getProto.
    this.serverAllocations = serverAllocations;
  }

  @Override
  public List<InstanceAllocation> getClientAllocations() {
    if (clientAllocations == null) {
      InstanceControllerProtos.ApplicationsAllocationOrBuilder p = viaProto ? proto : builder;
      List<InstanceControllerProtos.InstanceAllocation> list = p.getClientAllocationsList();
      // Same rule as the server list: with no stored clients this returns null.
      if (list!=null && !list.isEmpty()) {
        clientAllocations = Lists.newArrayList();
        for (InstanceControllerProtos.InstanceAllocation ia : list) {
          clientAllocations.add(convertFromProtoFormat(ia));
        }
      }
    }
    return clientAllocations;
  }

  @Override
  public void setClientAllocations(List<InstanceAllocation> clientAllocations) {
    maybeInitBuilder();
    if (clientAllocations == null)
      builder.clearClientAllocations();
    this.clientAllocations = clientAllocations;
  }

  @Override
  protected void build() {
    // Freezes only the builder's fields, without the cached lists, and drops the builder until the
    // next setter.
    proto = builder.build();
    builder = null;
    viaProto = true;
  }
  
  @Override
  public byte[] toBytes() {
    return getProto().toByteArray();
  }
  
  public static ApplicationsAllocation fromBytes(byte[] bytes) throws InvalidProtocolBufferException {
    // Parsing failures surface as InvalidProtocolBufferException.
    InstanceControllerProtos.ApplicationsAllocation applicationsAllocationProto =
        InstanceControllerProtos.ApplicationsAllocation.parseFrom(bytes);
    return new ApplicationsAllocationPBImpl(applicationsAllocationProto);
  }
}
