/*
 * Wraps a protobuf ApplicationsAttempt message behind the ApplicationsAttempt record API. The flag
 * viaProto says whether an immutable proto or a mutable builder holds the current state. Scalar
 * and nested fields are read from whichever side is current and written straight into the builder.
 * The three repeated fields are cached as Java lists of wrapper objects and copied back into the
 * builder only when getProto runs. toString and toBytes both go through getProto, so they also
 * fold pending list edits into a fresh proto, and fromBytes parses bytes into a proto-backed
 * instance.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ApplicationsState;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.Instance;

import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.Iterator;
import java.util.List;

public class ApplicationsAttemptPBImpl extends ApplicationsAttempt {

  /**
   * Starts as the empty default message so that maybeInitBuilder has a base to copy from even
   * before any proto is supplied.
   */
  private InstanceControllerProtos.ApplicationsAttempt proto =
      InstanceControllerProtos.ApplicationsAttempt.getDefaultInstance();
  private InstanceControllerProtos.ApplicationsAttempt.Builder builder = null;
  /**
   * True when proto holds the current state and builder may be stale or null; false when builder
   * holds it. Every getter picks its source from this flag.
   */
  boolean viaProto = false;

  /**
   * Lazily filled caches of wrapped entries; null means the proto or builder still owns that list.
   * Once non-null, a cache replaces the builder's repeated field on each merge, so edits to a list
   * returned by a getter reach the proto on the next getProto.
   */
  private List<Instance> candidates;
  private List<ComponentInstanceAttempt> serverComponentAttempts;
  private List<ComponentInstanceAttempt> clientComponentAttempts;

  public ApplicationsAttemptPBImpl() {
    builder = InstanceControllerProtos.ApplicationsAttempt.newBuilder();
  }

  public ApplicationsAttemptPBImpl(InstanceControllerProtos.ApplicationsAttempt proto) {
    this.proto = proto;
    viaProto = true;
  }

  /**
   * mergeLocalToProto already rebuilds proto and sets viaProto, so the conditional keeps that
   * freshly built message instead of building again.
   */
  public InstanceControllerProtos.ApplicationsAttempt getProto() {
    mergeLocalToProto();
    proto = viaProto ? proto : builder.build();
    viaProto = true;
    return proto;
  }

  /**
   * Copies proto into a new builder whenever proto is current or no builder exists, so writes
   * never touch the immutable message; a builder that is already current is reused as is.
   * Afterwards the builder is the source of truth.
   */
  private void maybeInitBuilder() {
    if (viaProto || builder == null) {
      builder = InstanceControllerProtos.ApplicationsAttempt.newBuilder(proto);
    }
    viaProto = false;
  }

  /**
   * Ensures a current builder exists even when no list is cached, because then none of the add
   * methods runs, for example right after build() has set builder to null.
   */
  private void mergeLocalToProto() {
    if (viaProto)
      maybeInitBuilder();
    mergeLocalToBuilder();
    proto = builder.build();
    viaProto = true;
  }

  /**
   * Only non-null caches are written, so a list that was never read or set keeps whatever the
   * builder already holds.
   */
  private void mergeLocalToBuilder() {
    if (candidates != null) {
      addCandidatesToProto();
    }
    if (serverComponentAttempts != null) {
      addServerComponentAttemptsToProto();
    }
    if (clientComponentAttempts != null) {
      addClientComponentAttemptsToProto();
    }
  }

  private void addCandidatesToProto() {
    maybeInitBuilder();
    // Clearing first replaces the repeated field instead of appending to it: with two cached
    // candidates, calling getProto twice still yields two entries, not four.
    builder.clearCandidates();
    if (candidates == null || candidates.isEmpty())
      return;
    builder.addAllCandidates(getInstanceIterable(candidates));
  }

  private void addServerComponentAttemptsToProto() {
    maybeInitBuilder();
    builder.clearServerComponentAttempts();
    if (serverComponentAttempts == null || serverComponentAttempts.isEmpty())
      return;
    builder.addAllServerComponentAttempts(
        getComponentInstanceAttemptIterable(serverComponentAttempts));
  }

  private void addClientComponentAttemptsToProto() {
    maybeInitBuilder();
    builder.clearClientComponentAttempts();
    if (clientComponentAttempts == null || clientComponentAttempts.isEmpty())
      return;
    builder.addAllClientComponentAttempts(
        getComponentInstanceAttemptIterable(clientComponentAttempts));
  }

  private InstancePBImpl convertInstanceFromProtoFormat(InstanceControllerProtos.Instance p) {
    return new InstancePBImpl(p);
  }

  private InstanceControllerProtos.Instance convertInstanceToProtoFormat(Instance t) {
    // Each element must be an InstancePBImpl, otherwise the cast throws ClassCastException; the
    // element's own getProto supplies the nested message.
    return ((InstancePBImpl) t).getProto();
  }

  /**
   * Returns a view over the live cached list that converts each wrapper to its proto only while
   * addAllCandidates iterates, so no intermediate list of protos is built.
   */
  private Iterable<InstanceControllerProtos.Instance> getInstanceIterable(
      final List<Instance> instances) {
    return new Iterable<InstanceControllerProtos.Instance>() {
      @Override
      public Iterator<InstanceControllerProtos.Instance> iterator() {
        return new Iterator<InstanceControllerProtos.Instance>() {
          Iterator<Instance> iter = instances.iterator();
          @Override
          public boolean hasNext() {
            return iter.hasNext();
          }

          @Override
          public InstanceControllerProtos.Instance next() {
            return convertInstanceToProtoFormat(iter.next());
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  private ComponentInstanceAttemptPBImpl
      convertComponentInstanceAttemptFromProtoFormat(InstanceControllerProtos.ComponentInstanceAttempt p) {
    return new ComponentInstanceAttemptPBImpl(p);
  }

  private InstanceControllerProtos.ComponentInstanceAttempt
      convertComponentInstanceAttemptToProtoFormat(ComponentInstanceAttempt t) {
    // Same cast rule as for instances: elements must be ComponentInstanceAttemptPBImpl.
    return ((ComponentInstanceAttemptPBImpl) t).getProto();
  }

  private Iterable<InstanceControllerProtos.ComponentInstanceAttempt> getComponentInstanceAttemptIterable(
      final List<ComponentInstanceAttempt> attempts) {
    return new Iterable<InstanceControllerProtos.ComponentInstanceAttempt>() {
      @Override
      public Iterator<InstanceControllerProtos.ComponentInstanceAttempt> iterator() {
        return new Iterator<InstanceControllerProtos.ComponentInstanceAttempt>() {
          Iterator<ComponentInstanceAttempt> iter = attempts.iterator();
          @Override
          public boolean hasNext() {
            return iter.hasNext();
          }

          @Override
          public InstanceControllerProtos.ComponentInstanceAttempt next() {
            return convertComponentInstanceAttemptToProtoFormat(iter.next());
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  @Override
  public String toString() {
    return TextFormat.printToString(getProto());
  }

  @Override
  public long getTimestamp() {
    InstanceControllerProtos.ApplicationsAttemptOrBuilder p =
        viaProto ? proto : builder;
    // An unset timestamp reads as -1.
    return (p.hasTimestamp()) ? p.getTimestamp() : -1L;
  }

  @Override
  public void setTimestamp(long timestamp) {
    maybeInitBuilder();
    // -1 is the unset marker, so it clears the field instead of being stored; a later getTimestamp
    // still returns -1 because the field is absent.
    if (timestamp == -1L) {
      builder.clearTimestamp();
      return;
    }
    builder.setTimestamp(timestamp);
  }

  @Override
  public boolean isHAEnabled() {
    InstanceControllerProtos.ApplicationsAttemptOrBuilder p =
        viaProto ? proto : builder;
    // An unset flag reads as false, the same as an explicit false.
    return (p.hasHaEnabled()) ? p.getHaEnabled() : false;
  }

  @Override
  public void setHAEnabled(boolean haEnabled) {
    maybeInitBuilder();
    builder.setHaEnabled(haEnabled);
  }

  @Override
  public Applications getApplications() {
    InstanceControllerProtos.ApplicationsAttemptOrBuilder p =
        viaProto ? proto : builder;
    // Each call wraps the stored message in a new object, so changes made to the returned wrapper
    // are not seen here unless it is passed back through setApplications.
    return (p.hasApplications()) ?
        new ApplicationsPBImpl(p.getApplications()) : null;
  }

  @Override
  public void setApplications(Applications applications) {
    maybeInitBuilder();
    if (applications == null) {
      builder.clearApplications();
      return;
    }
    // The argument must be an ApplicationsPBImpl; its proto at this moment is what gets stored, so
    // later edits to the argument are not reflected.
    builder.setApplications(((ApplicationsPBImpl) applications).getProto());
  }

  @Override
  public ApplicationsState getState() {
    InstanceControllerProtos.ApplicationsAttemptOrBuilder p =
        viaProto ? proto : builder;
    // Maps between the record enum and the proto enum by constant name, so both must declare the
    // same names; valueOf throws IllegalArgumentException for a name missing on the other side.
    return (p.hasState()) ?
        ApplicationsState.valueOf(p.getState().name()) : null;
  }

  @Override
  public void setState(ApplicationsState state) {
    maybeInitBuilder();
    if (state == null) {
      builder.clearState();
      return;
    }
    builder.setState(InstanceControllerProtos.ApplicationsAttempt.ApplicationsState.valueOf(state.name()));
  }

  @Override
  public List<Instance> getCandidates() {
    // Converts from the proto only on first access; an empty repeated field leaves the cache null,
    // so callers get null rather than an empty list.
    if (candidates == null) {
      InstanceControllerProtos.ApplicationsAttemptOrBuilder p =
          viaProto ? proto : builder;
      List<InstanceControllerProtos.Instance> list = p.getCandidatesList();
      if (list != null && !list.isEmpty()) {
        candidates = Lists.newArrayList();
        for (InstanceControllerProtos.Instance instance : list) {
          candidates.add(convertInstanceFromProtoFormat(instance));
        }
      }
    }
    return candidates;
  }

  @Override
  public void setCandidates(List<Instance> instances) {
    maybeInitBuilder();
    // Null clears the stored candidates at once and nulls the cache, so getCandidates then
    // re-reads the empty builder and returns null. A non-null list is only cached and reaches the
    // builder on the next getProto.
    if (instances == null) {
      builder.clearCandidates();
    }
    this.candidates = instances;
  }

  @Override
  public ApplicationsConfiguration getApplicationsConfiguration() {
    InstanceControllerProtos.ApplicationsAttemptOrBuilder p =
        viaProto ? proto : builder;
    return (p.hasApplicationsConfiguration()) ?
        new ApplicationsConfigurationPBImpl(p.getApplicationsConfiguration()) : null;
  }

  @Override
  public void setApplicationsConfiguration(
      ApplicationsConfiguration applicationsConfiguration) {
    maybeInitBuilder();
    if (applicationsConfiguration == null) {
      builder.clearApplicationsConfiguration();
      return;
    }
    builder.setApplicationsConfiguration(
        ((ApplicationsConfigurationPBImpl) applicationsConfiguration).getProto());
  }

  @Override
  public List<ComponentInstanceAttempt> getServerComponentAttempts() {
    // Same lazy conversion as getCandidates: returns null when the stored list is empty.
    if (serverComponentAttempts == null) {
      InstanceControllerProtos.ApplicationsAttemptOrBuilder p =
          viaProto ? proto : builder;
      List<InstanceControllerProtos.ComponentInstanceAttempt> list =
          p.getServerComponentAttemptsList();
      if (list != null && !list.isEmpty()) {
        serverComponentAttempts = Lists.newArrayList();
        for (InstanceControllerProtos.ComponentInstanceAttempt attempt : list) {
          serverComponentAttempts.add(
              convertComponentInstanceAttemptFromProtoFormat(attempt));
        }
      }
    }
    return serverComponentAttempts;
  }

  @Override
  public void setServerComponentAttempts(
      List<ComponentInstanceAttempt> serverComponentAttempts) {
    maybeInitBuilder();
    // Same handling as setCandidates: null clears immediately, a list is merged on the next
    // getProto.
    if (serverComponentAttempts == null) {
      builder.clearServerComponentAttempts();
    }
    this.serverComponentAttempts = serverComponentAttempts;
  }

  @Override
  public List<ComponentInstanceAttempt> getClientComponentAttempts() {
    // Same lazy conversion as getCandidates: returns null when the stored list is empty.
    if (clientComponentAttempts == null) {
      InstanceControllerProtos.ApplicationsAttemptOrBuilder p =
          viaProto ? proto : builder;
      List<InstanceControllerProtos.ComponentInstanceAttempt> list =
          p.getClientComponentAttemptsList();
      if (list != null && !list.isEmpty()) {
        clientComponentAttempts = Lists.newArrayList();
        for (InstanceControllerProtos.ComponentInstanceAttempt attempt : list) {
          clientComponentAttempts.add(
              convertComponentInstanceAttemptFromProtoFormat(attempt));
        }
      }
    }
    return clientComponentAttempts;
  }

  @Override
  public void setClientComponentAttempts(
      List<ComponentInstanceAttempt> clientComponentAttempts) {
    maybeInitBuilder();
    // Same handling as setCandidates: null clears immediately, a list is merged on the next
    // getProto.
    if (clientComponentAttempts == null) {
      builder.clearClientComponentAttempts();
    }
    this.clientComponentAttempts = clientComponentAttempts;
  }

  @Override
  protected void build() {
    // Cached lists are not merged here, so they reach the message only through getProto. The next
    // write copies proto into a fresh builder through maybeInitBuilder.
    proto = builder.build();
    builder = null;
    viaProto = true;
  }

  @Override
  public byte[] toBytes() {
    return getProto().toByteArray();
  }

  public static ApplicationsAttempt fromBytes(byte[] bytes)
      throws InvalidProtocolBufferException {
    // parseFrom throws InvalidProtocolBufferException on malformed bytes; the result starts
    // proto-backed with empty caches.
    InstanceControllerProtos.ApplicationsAttempt applicationsAttemptProto =
        InstanceControllerProtos.ApplicationsAttempt.parseFrom(bytes);
    return new ApplicationsAttemptPBImpl(applicationsAttemptProto);
  }
}
