/*
 * Keeps an instance attempt (instance id, action version and finished flag, last update time, and
 * server and client component attempt lists) on top of a protobuf message. Scalar setters write
 * into a builder seeded from the current message. The two lists are cached as wrapper objects and
 * are copied into the builder only when getProto runs, which toString and toBytes also call.
 * fromBytes wraps a parsed message.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.InstanceAttempt;

import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.Iterator;
import java.util.List;

public class InstanceAttemptPBImpl extends InstanceAttempt {

    private InstanceControllerProtos.InstanceAttempt proto = InstanceControllerProtos.InstanceAttempt.getDefaultInstance();
    private InstanceControllerProtos.InstanceAttempt.Builder builder = null;
    boolean viaProto = false;

    /**
     * Once non-null, each cache replaces the matching repeated field at each getProto; a list
     * passed in is held by reference, so later caller edits are included too.
     */
    private List<ComponentInstanceAttempt> serverComponentAttempts;
    private List<ComponentInstanceAttempt> clientComponentAttempts;

    public InstanceAttemptPBImpl() {
        builder = InstanceControllerProtos.InstanceAttempt.newBuilder();
    }

    public InstanceAttemptPBImpl(InstanceControllerProtos.InstanceAttempt proto) {
        this.proto = proto;
        viaProto = true;
    }

    public InstanceControllerProtos.InstanceAttempt getProto() {
        mergeLocalToProto();
        proto = viaProto ? proto : builder.build();
        viaProto = true;
        return proto;
    }

    private void maybeInitBuilder() {
        if (viaProto || builder == null)
            builder = InstanceControllerProtos.InstanceAttempt.newBuilder(proto);
        viaProto = false;
    }

    /**
     * Order matters: the builder must exist and be live before mergeLocalToBuilder writes the
     * lists into it; then the result is frozen and proto becomes live again.
     */
    private void mergeLocalToProto() {
        if (viaProto)
            maybeInitBuilder();
        mergeLocalToBuilder();
        proto = builder.build();
        viaProto = true;
    }

    private void mergeLocalToBuilder() {
        if (serverComponentAttempts != null)
            addServerComponentAttemptsToProto();
        if (clientComponentAttempts != null)
            addClientComponentAttemptsToProto();
    }

    private void addServerComponentAttemptsToProto() {
        maybeInitBuilder();
        builder.clearServerComponentAttempts();
        // The field was just cleared, so an empty cached list leaves no server attempts in the
        // message, the same as passing null.
        if (serverComponentAttempts == null || serverComponentAttempts.isEmpty())
            return;
        builder.addAllServerComponentAttempts(getComponentInstanceAttemptIterable(serverComponentAttempts));
    }

    private void addClientComponentAttemptsToProto() {
        maybeInitBuilder();
        builder.clearClientComponentAttempts();
        if (clientComponentAttempts == null || clientComponentAttempts.isEmpty())
            return;
        builder.addAllClientComponentAttempts(getComponentInstanceAttemptIterable(clientComponentAttempts));
    }

    private ComponentInstanceAttemptPBImpl convertComponentInstanceAttemptFromProtoFormat(InstanceControllerProtos.ComponentInstanceAttempt p) {
        return new ComponentInstanceAttemptPBImpl(p);
    }

    private InstanceControllerProtos.ComponentInstanceAttempt convertComponentInstanceAttemptToProtoFormat(ComponentInstanceAttempt t) {
        // Each element must be a ComponentInstanceAttemptPBImpl, or the cast throws
        // ClassCastException during getProto.
        return ((ComponentInstanceAttemptPBImpl)t).getProto();
    }

    /**
     * Converts lazily as the builder's addAll walks the list; remove is unsupported.
     */
    private Iterable<InstanceControllerProtos.ComponentInstanceAttempt> getComponentInstanceAttemptIterable(final List<ComponentInstanceAttempt> attempts) {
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
    public String getInstanceId() {
        InstanceControllerProtos.InstanceAttemptOrBuilder p = viaProto ? proto : builder;
        return (p.hasInstanceId()) ? p.getInstanceId() : null;
    }

    @Override
    public void setInstanceId(String instanceId) {
        maybeInitBuilder();
        if (instanceId == null) {
            builder.clearInstanceId();
            return;
        }
        builder.setInstanceId(instanceId);
    }

    @Override
    public long getActionVersion() {
        InstanceControllerProtos.InstanceAttemptOrBuilder p = viaProto ? proto : builder;
        // An unset version reads as -1; setActionVersion(-1) clears the field, so -1 cannot be
        // stored as a real version.
        return (p.hasActionVersion()) ? p.getActionVersion() : -1;
    }

    @Override
    public void setActionVersion(long actionVersion) {
        maybeInitBuilder();
        if (actionVersion == -1) {
            builder.clearActionVersion();
            return;
        }
        builder.setActionVersion(actionVersion);
    }

    @Override
    public boolean isActionFinished() {
        InstanceControllerProtos.InstanceAttemptOrBuilder p = viaProto ? proto : builder;
        // An unset flag reads as false, the same as an explicit false.
        return (p.hasActionFinished()) ? p.getActionFinished() : false;
    }

    @Override
    public void setActionFinished(boolean actionFinished) {
        maybeInitBuilder();
        // Without a sentinel, the flag is always marked set here, even for false.
        builder.setActionFinished(actionFinished);
    }

    @Override
    public List<ComponentInstanceAttempt> getServerComponentAttempts() {
        if (serverComponentAttempts == null) {
            InstanceControllerProtos.InstanceAttemptOrBuilder p = viaProto ? proto : builder;
            List<InstanceControllerProtos.ComponentInstanceAttempt> list = p.getServerComponentAttemptsList();
            // An absent or empty field gives null, not an empty list, and leaves the cache null,
            // so the next call reads the message again.
            if (list != null && !list.isEmpty()) {
                serverComponentAttempts = Lists.newArrayList();
                for (InstanceControllerProtos.ComponentInstanceAttempt cp : list) {
                    serverComponentAttempts.add(convertComponentInstanceAttemptFromProtoFormat(cp));
                }
            }
        }
        return serverComponentAttempts;
    }

    @Override
    public void setServerComponentAttempts(List<ComponentInstanceAttempt> serverComponentAttempts) {
        // Null clears the stored field and the cache together; a non-null list waits in the cache
        // until getProto.
        if (serverComponentAttempts == null) {
            maybeInitBuilder();
            builder.clearServerComponentAttempts();
        }
        this.serverComponentAttempts = serverComponentAttempts;
    }

    @Override
    public List<ComponentInstanceAttempt> getClientComponentAttempts() {
        if (clientComponentAttempts == null) {
            InstanceControllerProtos.InstanceAttemptOrBuilder p = viaProto ? proto : builder;
            List<InstanceControllerProtos.ComponentInstanceAttempt> list = p.getClientComponentAttemptsList();
            if (list != null && !list.isEmpty()) {
                clientComponentAttempts = Lists.newArrayList();
                for (InstanceControllerProtos.ComponentInstanceAttempt cp : list) {
                    clientComponentAttempts.add(convertComponentInstanceAttemptFromProtoFormat(cp));
                }
            }
        }
        return clientComponentAttempts;
    }

    @Override
    public void setClientComponentAttempts(List<ComponentInstanceAttempt> clientComponentAttempts) {
        // Works the same way as setServerComponentAttempts, for the client list.
        if (clientComponentAttempts == null) {
            maybeInitBuilder();
            builder.clearClientComponentAttempts();
        }
        this.clientComponentAttempts = clientComponentAttempts;
    }

    @Override
    public long getLastUpdateTime() {
        InstanceControllerProtos.InstanceAttemptOrBuilder p = viaProto ? proto : builder;
        return (p.hasLastUpdateTime()) ? p.getLastUpdateTime() : -1;
    }

    @Override
    public void setLastUpdateTime(long lastUpdateTime) {
        maybeInitBuilder();
        // -1 is the "unset" sentinel: passing it clears the time, and an unset time reads back as
        // -1.
        if (lastUpdateTime == -1) {
            builder.clearLastUpdateTime();
            return;
        }
        builder.setLastUpdateTime(lastUpdateTime);
    }

    /**
     * Freezes only the builder and needs one to exist (after the no-arg constructor, a setter or
     * getProto); cached lists stay held and are merged at the next getProto.
     */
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
     * Malformed bytes raise InvalidProtocolBufferException; the record starts with the parsed
     * message live and no lists cached.
     */
    public static InstanceAttempt fromBytes(byte[] bytes) throws InvalidProtocolBufferException {
        InstanceControllerProtos.InstanceAttempt instanceAttemptProto = InstanceControllerProtos.InstanceAttempt.parseFrom(bytes);
        return new InstanceAttemptPBImpl(instanceAttemptProto);
    }
}
