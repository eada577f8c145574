/*
 * Keeps a disk partition record (name, mount point, and total, used and available megabytes) on
 * top of a protobuf message, with either the immutable message or a mutable builder as the live
 * copy. Setters move state into a builder seeded from the message. getProto, toString and toBytes
 * rebuild the message and make it live again, and fromBytes wraps a parsed message.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.DiskPartition;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

public class DiskPartitionPBImpl extends DiskPartition {

    InstanceControllerProtos.DiskPartition proto = InstanceControllerProtos.DiskPartition.getDefaultInstance();
    InstanceControllerProtos.DiskPartition.Builder builder = null;
    /**
     * True when proto holds the current state and getters read it; false when builder does, as for
     * the no-arg constructor.
     */
    boolean viaProto = false;

    public DiskPartitionPBImpl() {
        builder = InstanceControllerProtos.DiskPartition.newBuilder();
    }

    public DiskPartitionPBImpl(InstanceControllerProtos.DiskPartition proto) {
        this.proto = proto;
        viaProto = true;
    }

    /**
     * mergeLocalToProto always rebuilds proto from a builder and leaves viaProto true, so the
     * ternary on the next line keeps that fresh proto.
     */
    public InstanceControllerProtos.DiskPartition getProto() {
        mergeLocalToProto();
        proto = viaProto ? proto : builder.build();
        viaProto = true;
        return proto;
    }

    /**
     * Every setter calls this before writing, so fields already stored in proto carry over into
     * the new builder; afterwards getters read the builder.
     */
    private void maybeInitBuilder() {
        if (viaProto || builder == null)
            builder = InstanceControllerProtos.DiskPartition.newBuilder(proto);
        viaProto = false;
    }

    private void mergeLocalToProto() {
        if (viaProto)
            maybeInitBuilder();
        proto = builder.build();
        viaProto = true;
    }

    @Override
    public String toString() {
        return TextFormat.printToString(getProto());
    }

    @Override
    public String getName() {
        // Reads whichever copy is live; an unset field comes back as null here and as -1 from the
        // long getters.
        InstanceControllerProtos.DiskPartitionOrBuilder p = viaProto ? proto : builder;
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
    public long getTotalInMB() {
        InstanceControllerProtos.DiskPartitionOrBuilder p = viaProto ? proto : builder;
        return (p.hasTotalInMB()) ? p.getTotalInMB() : -1;
    }

    @Override
    public void setTotalInMB(long totalInMB) {
        maybeInitBuilder();
        // -1 is the "unset" sentinel here and in the other size setters, so passing -1 clears the
        // field and cannot be stored as a value, while 0 is kept as set.
        if (totalInMB == -1) {
            builder.clearTotalInMB();
            return;
        }
        builder.setTotalInMB(totalInMB);
    }

    @Override
    public long getUsedInMB() {
        InstanceControllerProtos.DiskPartitionOrBuilder p = viaProto ? proto : builder;
        return (p.hasUsedInMB()) ? p.getUsedInMB() : -1;
    }

    @Override
    public void setUsedInMB(long usedInMB) {
        maybeInitBuilder();
        if (usedInMB == -1) {
            builder.clearUsedInMB();
            return;
        }
        builder.setUsedInMB(usedInMB);
    }

    @Override
    public long getAvailableInMB() {
        InstanceControllerProtos.DiskPartitionOrBuilder p = viaProto ? proto : builder;
        return (p.hasAvailableInMB()) ? p.getAvailableInMB() : -1;
    }

    @Override
    public void setAvailableInMB(long availableInMB) {
        maybeInitBuilder();
        if (availableInMB == -1) {
            builder.clearAvailableInMB();
            return;
        }
        builder.setAvailableInMB(availableInMB);
    }

    @Override
    public String getMountPoint() {
        InstanceControllerProtos.DiskPartitionOrBuilder p = viaProto ? proto : builder;
        return (p.hasMountPoint()) ? p.getMountPoint() : null;
    }

    @Override
    public void setMountPoint(String mountPoint) {
        maybeInitBuilder();
        if (mountPoint == null) {
            builder.clearMountPoint();
            return;
        }
        builder.setMountPoint(mountPoint);
    }

    /**
     * Needs a non-null builder: it has one after the no-arg constructor, a setter or getProto, but
     * not right after the message constructor or a previous build().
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
     * message live.
     */
    public static DiskPartition fromBytes(byte[] bytes) throws InvalidProtocolBufferException {
        InstanceControllerProtos.DiskPartition diskPartitionProto = InstanceControllerProtos.DiskPartition.parseFrom(bytes);
        return new DiskPartitionPBImpl(diskPartitionProto);
    }
}
