/*
 * Wraps a generated protobuf Instance message behind the Instance record API, with either an
 * immutable message or a mutable builder as the current copy. The viaProto flag says which one is
 * current. Readers consult proto when it is true and builder otherwise. Every setter goes through
 * maybeInitBuilder, which seeds a builder from proto when needed and sets the flag to false. Disk
 * partitions are held apart as a lazily built list of DiskPartitionPBImpl wrappers, and they are
 * written back into the builder only when getProto, toString or toBytes runs mergeLocalToProto.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.DiskPartition;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceState;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstancePBImpl extends Instance {
	/**
	 * The current immutable message while viaProto is true; it starts as the default instance so
	 * that a builder can always be seeded from it.
	 */
	InstanceControllerProtos.Instance proto = InstanceControllerProtos.Instance
			.getDefaultInstance();
	InstanceControllerProtos.Instance.Builder builder = null;
	/**
	 * True when proto holds the latest state and builder may be stale or null; false when builder
	 * holds it.
	 */
	boolean viaProto = false;

	/**
	 * Cached wrapper list; null means it has not been built yet, so the partitions inside proto or
	 * builder are the ones that count.
	 */
	private List<DiskPartition> diskPartitions = null;

	public InstancePBImpl() {
		builder = InstanceControllerProtos.Instance.newBuilder();
	}

	public InstancePBImpl(InstanceControllerProtos.Instance proto) {
		this.proto = proto;
		viaProto = true;
	}

	public InstanceControllerProtos.Instance getProto() {
		mergeLocalToProto();
		proto = viaProto ? proto : builder.build();
		viaProto = true;
		return proto;
	}

	/**
	 * Makes builder the current copy: a fresh builder is seeded from proto whenever proto was
	 * current or no builder exists, so edits made after getProto or build never land in a
	 * discarded builder.
	 */
	private void maybeInitBuilder() {
		if (viaProto || builder == null) {
			builder = InstanceControllerProtos.Instance.newBuilder(proto);
		}
		viaProto = false;
	}

	/**
	 * Ensures a builder exists, rewrites its partitions from the local list, then freezes it into
	 * proto; after this, the ternary in getProto always keeps proto.
	 */
	private void mergeLocalToProto() {
		if (viaProto) {
			maybeInitBuilder();
		}
		mergeLocalToBuilder();
		proto = builder.build();
		viaProto = true;
	}

	private void mergeLocalToBuilder() {
		if (diskPartitions != null) {
			addPartitionsToProto();
		}
	}

	private DiskPartitionPBImpl convertFromProtoFormat(InstanceControllerProtos.DiskPartition p) {
		return new DiskPartitionPBImpl(p);
	}

	private InstanceControllerProtos.DiskPartition convertToProtoFormat(DiskPartition t) {
		// Each list element must be a DiskPartitionPBImpl, or the cast throws ClassCastException.
		return ((DiskPartitionPBImpl) t).getProto();
	}

	private void addPartitionsToProto() {
		maybeInitBuilder();
		// Clearing first makes this a full replacement, so calling getProto twice does not
		// duplicate partitions.
		builder.clearPartitions();
		if (null == diskPartitions) {
			return;
		}
		// A lazy view that converts each wrapper to its message as addAllPartitions walks it, with
		// no intermediate list.
		Iterable<InstanceControllerProtos.DiskPartition> iterable = new Iterable<InstanceControllerProtos.DiskPartition>() {
			@Override
			public Iterator<InstanceControllerProtos.DiskPartition> iterator() {
				return new Iterator<InstanceControllerProtos.DiskPartition>() {
					Iterator<DiskPartition> iter = diskPartitions.iterator();

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public InstanceControllerProtos.DiskPartition next() {
						return convertToProtoFormat(iter.next());
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
		this.builder.addAllPartitions(iterable);
	}

	@Override
	public String toString() {
		// Goes through getProto, so pending partition edits appear in the text form.
		return TextFormat.printToString(getProto());
	}

	@Override
	public String getInstanceId() {
		// Reads whichever of proto or builder is current; an unset field reads as null.
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		return p.hasInstanceId() ? p.getInstanceId() : null;
	}

	@Override
	public void setInstanceId(String instanceId) {
		maybeInitBuilder();
		if (instanceId == null) {
			this.builder.clearInstanceId();
			return;
		}
		this.builder.setInstanceId(instanceId);
	}

	@Override
	public int getId() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		// -1 is the sentinel for an unset id, matching setId: setId(-1) followed by getId()
		// returns -1, and the field is absent on the wire.
		return p.hasId() ? p.getId() : -1;
	}

	@Override
	public void setId(int id) {
		maybeInitBuilder();
		// -1 cannot be stored as a value; it clears the field instead, mirroring the default in
		// getId.
		if (id == -1) {
			this.builder.clearId();
			return;
		}
		this.builder.setId(id);
	}

	@Override
	public String getNodeId() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		return p.hasNodeId() ? p.getNodeId() : null;
	}

	@Override
	public void setNodeId(String nodeId) {
		maybeInitBuilder();
		if (nodeId == null) {
			this.builder.clearNodeId();
			return;
		}
		this.builder.setNodeId(nodeId);
	}

	@Override
	public String getPrivateDnsName() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		return p.hasPrivateDnsName() ? p.getPrivateDnsName() : null;
	}

	@Override
	public void setPrivateDnsName(String privateDnsName) {
		maybeInitBuilder();
		if (privateDnsName == null) {
			this.builder.clearPrivateDnsName();
			return;
		}
		this.builder.setPrivateDnsName(privateDnsName);
	}

	@Override
	public String getRole() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		return p.hasRole() ? p.getRole() : null;
	}

	@Override
	public void setRole(String role) {
		maybeInitBuilder();
		if (role == null) {
			this.builder.clearRole();
			return;
		}
		this.builder.setRole(role);
	}

	@Override
	public InstanceState getState() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		// States are mapped by enum constant name from the proto enum to InstanceState; a name
		// missing from InstanceState makes valueOf throw IllegalArgumentException.
		return p.hasState() ? InstanceState.valueOf(p.getState().name()) : null;
	}

	@Override
	public void setState(InstanceState state) {
		maybeInitBuilder();
		if (state == null) {
			this.builder.clearState();
			return;
		}
		// The same name mapping in reverse; a constant absent from the proto enum throws
		// IllegalArgumentException.
		this.builder.setState(InstanceControllerProtos.Instance.InstanceState.valueOf(state.name()));
	}

	@Override
	public String getPrivateIp() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		return p.hasPrivateIp() ? p.getPrivateIp() : null;
	}

	@Override
	public void setPrivateIp(String privateIp) {
		maybeInitBuilder();
		if (privateIp == null) {
			this.builder.clearPrivateIp();
			return;
		}
		this.builder.setPrivateIp(privateIp);
	}

	@Override
	public String getRack() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		return p.hasRack() ? p.getRack() : null;
	}

	@Override
	public void setRack(String rack) {
		maybeInitBuilder();
		if (rack == null) {
			this.builder.clearRack();
			return;
		}
		this.builder.setRack(rack);
	}

	@Override
	public String getAz() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		return p.hasAz() ? p.getAz() : null;
	}

	@Override
	public void setAz(String az) {
		maybeInitBuilder();
		if (az == null) {
			this.builder.clearAz();
			return;
		}
		this.builder.setAz(az);
	}

	@Override
	public int getVcore() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		return p.hasVcore() ? p.getVcore() : -1;
	}

	@Override
	public void setVcore(int vcore) {
		maybeInitBuilder();
		// As with id, -1 clears the field: setVcore(4) reads back 4, while setVcore(-1) reads back
		// -1 with nothing stored.
		if (vcore == -1) {
			this.builder.clearVcore();
			return;
		}
		this.builder.setVcore(vcore);
	}

	@Override
	public long getMemory() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		return p.hasMemory() ? p.getMemory() : -1L;
	}

	@Override
	public void setMemory(long memory) {
		maybeInitBuilder();
		// The same sentinel rule in long form; memory can never hold -1L.
		if (memory == -1L) {
			this.builder.clearMemory();
			return;
		}
		this.builder.setMemory(memory);
	}

	@Override
	public List<String> getTags() {
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		return p.getTagsList();
	}

	@Override
	public void setTags(List<String> tags) {
		maybeInitBuilder();
		// Tags are replaced wholesale; a null or empty list leaves the message with no tags.
		this.builder.clearTags();
		if (tags == null || tags.isEmpty()) {
			return;
		}
		this.builder.addAllTags(tags);
	}
	/**
	 * Builds the wrapper list once from the current copy; later calls return that same list, so
	 * edits to it reach the message only at the next getProto.
	 */
	private void initDiskPartitions() {
		if (this.diskPartitions != null) {
			return;
		}
		InstanceControllerProtos.InstanceOrBuilder  p = viaProto ? proto : builder;
		List<InstanceControllerProtos.DiskPartition> list = p.getPartitionsList();
		this.diskPartitions = new ArrayList<DiskPartition>();

		for (InstanceControllerProtos.DiskPartition dp : list) {
			this.diskPartitions.add(convertFromProtoFormat(dp));
		}
	}
	@Override
	public List<DiskPartition> getDiskPartitions() {
		this.initDiskPartitions();
		return this.diskPartitions;
	}

	@Override
	public void setDiskPartitions(List<DiskPartition> diskPartitions) {
		// A null list clears the builder's partitions at once and resets the cache, so a later
		// getDiskPartitions rebuilds an empty list; a non-null list is only stored and is merged
		// at getProto.
		if (null == diskPartitions) {
			maybeInitBuilder();
			this.builder.clearPartitions();
		}
		this.diskPartitions = diskPartitions;
	}

	@Override
	protected void build() {
		proto = builder.build();
		builder = null;
		viaProto = true;
	}

	@Override
	public byte[] toBytes() {
		return this.getProto().toByteArray();
	}

	/**
	 * Parses wire bytes into a proto-backed instance; malformed input throws
	 * InvalidProtocolBufferException.
	 */
	public static Instance fromBytes(byte[] bytes)
			throws InvalidProtocolBufferException {
		InstanceControllerProtos.Instance instanceProto = InstanceControllerProtos.Instance.parseFrom(bytes);
		return new InstancePBImpl(instanceProto);
	}
}
