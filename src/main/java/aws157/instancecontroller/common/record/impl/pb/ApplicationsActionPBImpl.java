/*
 * Wraps a protobuf ApplicationsAction message behind the ApplicationsAction record type, holding
 * an action type, an applications configuration, candidate and acknowledgement string lists, and
 * two timestamps. As in the other record wrappers, either a built message or a builder is the
 * current copy, flagged by viaProto; getters read the current copy, and setters edit a builder
 * seeded by maybeInitBuilder. No field is cached outside the protobuf objects, so getProto only
 * has to build the builder.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ActionType;
import aws157.instancecontroller.common.record.ApplicationsAction;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.List;

public class ApplicationsActionPBImpl extends ApplicationsAction {

  private InstanceControllerProtos.ApplicationsAction proto = 
      InstanceControllerProtos.ApplicationsAction.getDefaultInstance();
  private InstanceControllerProtos.ApplicationsAction.Builder builder = null;
  boolean viaProto = false;

  public ApplicationsActionPBImpl() {
    builder = InstanceControllerProtos.ApplicationsAction.newBuilder();
  }

  public ApplicationsActionPBImpl(InstanceControllerProtos.ApplicationsAction proto) {
    this.proto = proto;
    viaProto = true;
  }

  public InstanceControllerProtos.ApplicationsAction getProto() {
    // Forces a builder even when proto is current, so every call rebuilds the message; the result
    // still carries every field set so far.
    maybeInitBuilder();
    proto = viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }
  
  private void maybeInitBuilder() {
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.ApplicationsAction.newBuilder(proto);
    }
    viaProto = false;
  }

  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }

  @Override
  public ActionType getActionType() {
    InstanceControllerProtos.ApplicationsActionOrBuilder p =
        viaProto ? proto : builder;
    // Enum values cross between the record and protobuf types by constant name, so both enums must
    // declare the same names or valueOf throws IllegalArgumentException.
    return (p.hasActionType()) ?
        ActionType.valueOf(p.getActionType().name()) : null;
  }

  @Override
  public void setActionType(ActionType actionType) {
    maybeInitBuilder();
    if (actionType == null) {
      builder.clearActionType();
      return;
    }
    builder.setActionType(
        InstanceControllerProtos.ApplicationsAction.ActionType.valueOf(actionType.name()));
  }

  @Override
  public ApplicationsConfiguration getApplicationsConfiguration() {
    InstanceControllerProtos.ApplicationsActionOrBuilder p =
        viaProto ? proto : builder;
    // Each call wraps the stored message in a new ApplicationsConfigurationPBImpl.
    return (p.hasApplicationsConfiguration()) ?
        new ApplicationsConfigurationPBImpl(p.getApplicationsConfiguration()) : null;
  }

  @Override
  public void setApplicationsConfiguration(ApplicationsConfiguration applicationsConfiguration) {
    maybeInitBuilder();
    if (applicationsConfiguration == null) {
      builder.clearApplicationsConfiguration();
      return;
    }
    // Only an ApplicationsConfigurationPBImpl is accepted; any other implementation fails the
    // cast.
    builder.setApplicationsConfiguration(
        ((ApplicationsConfigurationPBImpl)applicationsConfiguration).getProto());
  }

  @Override
  public List<String> getCandidates() {
    return (viaProto ? proto : builder).getCandidatesList();
  }

  @Override
  public void setCandidates(List<String> candidates) {
    maybeInitBuilder();
    // The whole list is replaced; null leaves it empty rather than unchanged.
    builder.clearCandidates();
    if (null == candidates)
      return;
    builder.addAllCandidates(candidates);
  }

  @Override
  public List<String> getAcknowledgements() {
    return (viaProto ? proto : builder).getAcknowledgementsList();
  }

  @Override
  public void setAcknowledgements(List<String> acknowledgements) {
    maybeInitBuilder();
    builder.clearAcknowledgements();
    if (null == acknowledgements)
      return;
    builder.addAllAcknowledgements(acknowledgements);
  }

  @Override
  public long getCreationTime() {
    InstanceControllerProtos.ApplicationsActionOrBuilder p = viaProto ? proto : builder;
    // -1 stands for unset, so an absent time reads as -1.
    return (p.hasCreationTime()) ? p.getCreationTime() : -1;
  }

  @Override
  public void setCreationTime(long creationTime) {
    maybeInitBuilder();
    // The sentinel works both ways: setting -1 clears the field, so setCreationTime(-1) followed
    // by getCreationTime returns -1 through the has-check, and -1 itself can never be stored.
    if (creationTime == -1) {
      builder.clearCreationTime();
      return;
    }
    builder.setCreationTime(creationTime);
  }

  @Override
  public long getLastUpdateTime() {
    InstanceControllerProtos.ApplicationsActionOrBuilder p = viaProto ? proto : builder;
    return (p.hasLastUpdateTime()) ? p.getLastUpdateTime() : -1;
  }

  @Override
  public void setLastUpdateTime(long lastUpdateTime) {
    maybeInitBuilder();
    // Same -1 convention as for the creation time.
    if (lastUpdateTime == -1) {
      builder.clearLastUpdateTime();
      return;
    }
    builder.setLastUpdateTime(lastUpdateTime);
  }

  @Override
  protected void build() {
    // Turns the builder into the stored message and drops it; the next setter seeds a fresh
    // builder from proto.
    proto = builder.build();
    builder = null;
    viaProto = true;
  }
  
  @Override
  public byte[] toBytes() {
    return getProto().toByteArray();
  }
  
  public static ApplicationsAction fromBytes(byte[] bytes) throws InvalidProtocolBufferException {
    InstanceControllerProtos.ApplicationsAction applicationsActionProto = 
        InstanceControllerProtos.ApplicationsAction.parseFrom(bytes);
    return new ApplicationsActionPBImpl(applicationsActionProto);
  }
}
