/*
 * Wraps the protobuf UpdatePeerViewResponse message, which carries an instance id, an error reason
 * and a list of Instance records. It uses the same proto-or-builder scheme as InstancePBImpl.
 * viaProto selects which copy readers consult, and setters switch to a builder through
 * maybeInitBuilder. The instance list is cached as InstancePBImpl wrappers that are written back
 * into the builder only when getProto runs. Each wrapper is converted through
 * InstancePBImpl.getProto, so serializing the response also flushes every instance's own pending
 * partition edits.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.UpdatePeerViewResponse;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpdatePeerViewResponsePBImpl extends UpdatePeerViewResponse {
	private InstanceControllerProtos.UpdatePeerViewResponse proto = InstanceControllerProtos.UpdatePeerViewResponse
			.getDefaultInstance();
	private InstanceControllerProtos.UpdatePeerViewResponse.Builder builder = null;
	private boolean viaProto = false;

	/**
	 * Cached wrapper list; null means the instances inside proto or builder are the ones that
	 * count.
	 */
	private List<Instance> instances = null;

	public UpdatePeerViewResponsePBImpl() {
		builder = InstanceControllerProtos.UpdatePeerViewResponse.newBuilder();
	}

	public UpdatePeerViewResponsePBImpl(
			InstanceControllerProtos.UpdatePeerViewResponse proto) {
		this.proto = proto;
		viaProto = true;
	}

	public InstanceControllerProtos.UpdatePeerViewResponse getProto() {
		mergeLocalToProto();
		proto = viaProto ? proto : builder.build();
		viaProto = true;
		return proto;
	}

	private void maybeInitBuilder() {
		if (viaProto || builder == null) {
			builder = InstanceControllerProtos.UpdatePeerViewResponse
					.newBuilder(proto);
		}
		viaProto = false;
	}

	/**
	 * Seeds a builder if proto was current, replaces its instances from the cache, then freezes it
	 * so that proto is current again.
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
		if (instances != null) {
			addInstancesToProto();
		}
	}

	private InstancePBImpl convertFromProtoFormat(
			InstanceControllerProtos.Instance p) {
		return new InstancePBImpl(p);
	}

	private InstanceControllerProtos.Instance convertToProtoFormat(Instance t) {
		// Elements must be InstancePBImpl, or the cast throws ClassCastException; its getProto
		// merges that instance's cached partitions before the message is taken.
		return ((InstancePBImpl) t).getProto();
	}

	private void addInstancesToProto() {
		maybeInitBuilder();
		// Clearing before re-adding means repeated getProto calls replace the instances rather
		// than append them.
		builder.clearInstances();
		if (null == instances) {
			return;
		}
		// Converts each wrapper lazily as addAllInstances iterates.
		Iterable<InstanceControllerProtos.Instance> iterable = new Iterable<InstanceControllerProtos.Instance>() {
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
						return convertToProtoFormat(iter.next());
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
		this.builder.addAllInstances(iterable);
	}

	@Override
	public String toString() {
		return TextFormat.printToString(getProto());
	}

	@Override
	public String getInstanceId() {
		InstanceControllerProtos.UpdatePeerViewResponseOrBuilder p = viaProto ? proto
				: builder;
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
	public String getError() {
		InstanceControllerProtos.UpdatePeerViewResponseOrBuilder p = viaProto ? proto
				: builder;
		// The error text is stored in the proto's errorReason field; when that field is absent
		// this returns null.
		return p.hasErrorReason() ? p.getErrorReason() : null;
	}

	@Override
	public void setError(String error) {
		maybeInitBuilder();
		if (error == null) {
			this.builder.clearErrorReason();
			return;
		}
		this.builder.setErrorReason(error);
	}

	/**
	 * Wraps each message in a new InstancePBImpl, once only; edits to those wrappers or to the
	 * returned list reach this message only at the next getProto.
	 */
	private void initInstances() {
		if (this.instances != null) {
			return;
		}
		InstanceControllerProtos.UpdatePeerViewResponseOrBuilder p = viaProto ? proto
				: builder;
		List<InstanceControllerProtos.Instance> list = p.getInstancesList();
		this.instances = new ArrayList<Instance>();

		for (InstanceControllerProtos.Instance i : list) {
			this.instances.add(convertFromProtoFormat(i));
		}
	}

	@Override
	public List<Instance> getInstances() {
		this.initInstances();
		return this.instances;
	}

	@Override
	public void setInstances(List<Instance> instances) {
		// Null clears the builder's instances and the cache, so getInstances then returns a fresh
		// empty list.
		if (null == instances) {
			maybeInitBuilder();
			this.builder.clearInstances();
		}
		this.instances = instances;
	}

	@Override
	protected void build() {
		// Needs a non-null builder; afterwards, setters seed a new one from proto.
		proto = builder.build();
		builder = null;
		viaProto = true;
	}

	@Override
	public byte[] toBytes() {
		return this.getProto().toByteArray();
	}

	public static UpdatePeerViewResponse fromBytes(byte[] bytes)
			throws InvalidProtocolBufferException {
		// Malformed bytes throw InvalidProtocolBufferException.
		InstanceControllerProtos.UpdatePeerViewResponse responseProto = 
				InstanceControllerProtos.UpdatePeerViewResponse.parseFrom(bytes);
		return new UpdatePeerViewResponsePBImpl(responseProto);
	}
}
