/*
 * Wraps a protobuf ApplicationsConfiguration message behind the ApplicationsConfiguration record
 * API, holding either an immutable proto or a mutable builder as current state according to
 * viaProto. Setters write into the builder, and getters read from whichever side is current.
 * Cluster configuration and topology are stored as raw protos, while the allocation passes through
 * its own PBImpl wrapper. With no cached lists, getProto only has to build the builder's contents.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

public class ApplicationsConfigurationPBImpl extends ApplicationsConfiguration {

  private InstanceControllerProtos.ApplicationsConfiguration proto =
      InstanceControllerProtos.ApplicationsConfiguration.getDefaultInstance();
  private InstanceControllerProtos.ApplicationsConfiguration.Builder builder = null;
  boolean viaProto = false;
  public ApplicationsConfigurationPBImpl() {
    builder = InstanceControllerProtos.ApplicationsConfiguration.newBuilder();
  }

  public ApplicationsConfigurationPBImpl(InstanceControllerProtos.ApplicationsConfiguration proto) {
    this.proto = proto;
    viaProto = true;
  }

  public InstanceControllerProtos.ApplicationsConfiguration getProto() {
    // Because maybeInitBuilder always leaves viaProto false, the next line always builds from the
    // builder: a proto-backed instance first copies proto into a new builder, then rebuilds an
    // equal message.
    maybeInitBuilder();
    proto = viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }

  private void maybeInitBuilder() {
    // Copies proto into a new builder when proto is current or no builder exists; otherwise the
    // current builder is reused.
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.ApplicationsConfiguration.newBuilder(proto);
    }
    viaProto = false;
  }

  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }

  @Override
  public void setVersion(long version) {
    maybeInitBuilder();
    builder.setVersion(version);
  }

  @Override
  public long getVersion() {
    InstanceControllerProtos.ApplicationsConfigurationOrBuilder p =
        viaProto ? proto : builder;
    // Reads -1 when no version is set; setVersion stores -1 as an ordinary value, so an explicit
    // -1 and an unset version read the same.
    return p.hasVersion() ? p.getVersion() : -1L;
  }

  @Override
  public void setClusterConfiguration(InstanceControllerProtos.ClusterConfiguration clusterConfiguration) {
    maybeInitBuilder();
    // Null clears the field; a non-null message is stored as given.
    if (clusterConfiguration == null) {
      builder.clearClusterConfiguration();
      return;
    }
    builder.setClusterConfiguration(clusterConfiguration);
  }

  @Override
  public InstanceControllerProtos.ClusterConfiguration getClusterConfiguration() {
    InstanceControllerProtos.ApplicationsConfigurationOrBuilder p =
        viaProto ? proto : builder;
    return p.hasClusterConfiguration() ? p.getClusterConfiguration() : null;
  }

  @Override
  public void setTopology(InstanceControllerProtos.Topology topology) {
    maybeInitBuilder();
    // Null clears the field; a non-null message is stored as given.
    if (topology == null) {
      builder.clearTopology();
      return;
    }
    builder.setTopology(topology);
  }

  @Override
  public InstanceControllerProtos.Topology getTopology() {
    InstanceControllerProtos.ApplicationsConfigurationOrBuilder p =
        viaProto ? proto : builder;
    return p.hasTopology() ? p.getTopology() : null;
  }

  @Override
  public void setApplicationsAllocation(ApplicationsAllocation applicationsAllocation) {
    maybeInitBuilder();
    if (applicationsAllocation == null) {
      builder.clearApplicationsAllocation();
      return;
    }
    // The argument must be an ApplicationsAllocationPBImpl, otherwise the cast throws
    // ClassCastException; its proto at this moment is what gets stored.
    builder.setApplicationsAllocation(
        ((ApplicationsAllocationPBImpl) applicationsAllocation).getProto());
  }

  @Override
  public ApplicationsAllocation getApplicationsAllocation() {
    InstanceControllerProtos.ApplicationsConfigurationOrBuilder p =
        viaProto ? proto : builder;
    // Each call wraps the stored message in a new object.
    return p.hasApplicationsAllocation() ?
        new ApplicationsAllocationPBImpl(p.getApplicationsAllocation()) : null;
  }

  @Override
  protected void build() {
    // Freezes the builder into proto; a later setter copies proto back into a new builder.
    proto = builder.build();
    builder = null;
    viaProto = true;
  }

  @Override
  public byte[] toBytes() {
    return getProto().toByteArray();
  }

  public static ApplicationsConfigurationPBImpl fromBytes(byte[] bytes) throws InvalidProtocolBufferException {
    // parseFrom throws InvalidProtocolBufferException on malformed input; the returned instance
    // starts proto-backed.
    InstanceControllerProtos.ApplicationsConfiguration appsConf =InstanceControllerProtos.ApplicationsConfiguration.parseFrom(bytes);
    return new ApplicationsConfigurationPBImpl(appsConf);
  }
}
