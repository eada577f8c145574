/*
 * Keeps an instance allocation (one instance plus a list of component instances) on top of a
 * protobuf message, switching between the immutable message and a builder seeded from it as
 * setters run. The component list is cached as wrapper objects in components and written into the
 * builder only when getProto runs, which toString and toBytes also call. fromBytes wraps a parsed
 * message.
 */
package aws157.instancecontroller.common.record.impl.pb;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAllocation;

import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.util.Iterator;
import java.util.List;

public class InstanceAllocationPBImpl extends InstanceAllocation {

    private InstanceControllerProtos.InstanceAllocation proto = InstanceControllerProtos.InstanceAllocation.getDefaultInstance();
    private InstanceControllerProtos.InstanceAllocation.Builder builder = null;
    private boolean viaProto = false;

    /**
     * Cache of component wrappers; once non-null it is the source of truth and replaces the
     * message's component field at each getProto.
     */
    private List<ComponentInstance> components = null;

    public InstanceAllocationPBImpl() {
        this.builder = InstanceControllerProtos.InstanceAllocation.newBuilder();
    }

    public InstanceAllocationPBImpl(InstanceControllerProtos.InstanceAllocation proto) {
        this.proto = proto;
        this.viaProto = true;
    }

    public InstanceControllerProtos.InstanceAllocation getProto() {
        mergeLocalToProto();
        this.proto = viaProto ? this.proto : this.builder.build();
        viaProto = true;
        return this.proto;
    }

    private void maybeInitBuilder() {
        if (viaProto || builder == null) {
            builder = InstanceControllerProtos.InstanceAllocation.newBuilder(this.proto);
        }
        viaProto = false;
    }

    private void mergeLocalToProto() {
        if (viaProto)
            maybeInitBuilder();
        // Copies the cached list in before freezing, so edits made through the list from
        // getComponentInstances, or a list passed to setComponentInstances, reach the message.
        mergeLocalToBuilder();
        proto = builder.build();
        viaProto = true;
    }

    private void mergeLocalToBuilder() {
        if (this.components != null) {
            addComponentInstancesToProto();
        }
    }

    private ComponentInstancePBImpl convertFromProtoFormat(InstanceControllerProtos.ComponentInstance p) {
        return new ComponentInstancePBImpl(p);
    }

    private InstanceControllerProtos.ComponentInstance convertToProtoFormat(ComponentInstance t) {
        // Each element must be a ComponentInstancePBImpl, or the cast throws ClassCastException
        // during getProto; its message is read at that moment.
        return ((ComponentInstancePBImpl)t).getProto();
    }

    /**
     * Converts lazily: the wrapper iterates cis and converts each element only while
     * addAllComponents walks it.
     */
    private Iterable<InstanceControllerProtos.ComponentInstance> getComponentInstanceIterable(
            final List<ComponentInstance> cis) {
        return new Iterable<InstanceControllerProtos.ComponentInstance>() {
            @Override
            public Iterator<InstanceControllerProtos.ComponentInstance> iterator() {
                return new Iterator<InstanceControllerProtos.ComponentInstance>() {
                    Iterator<ComponentInstance> iter = cis.iterator();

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
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    private void addComponentInstancesToProto() {
        maybeInitBuilder();
        // Clears first so the field is replaced, not appended to, when getProto runs more than
        // once.
        builder.clearComponents();
        if (null == this.components)
            return;
        builder.addAllComponents(getComponentInstanceIterable(this.components));
    }

    @Override
    public Instance getInstance() {
        InstanceControllerProtos.InstanceAllocationOrBuilder p = viaProto ? proto : builder;
        // Returns a new wrapper around the stored message on each call; changes to it reach this
        // record only through setInstance.
        return (p.hasInstance()) ? new InstancePBImpl(p.getInstance()) : null;
    }

    @Override
    public void setInstance(Instance instance) {
        maybeInitBuilder();
        if (instance == null) {
            builder.clearInstance();
            return;
        }
        // Stores a snapshot of the instance's message, so later changes to that object are not
        // seen here.
        builder.setInstance(((InstancePBImpl)instance).getProto());
    }

    @Override
    public List<ComponentInstance> getComponentInstances() {
        if (this.components == null) {
            InstanceControllerProtos.InstanceAllocationOrBuilder p = viaProto ? proto : builder;
            List<InstanceControllerProtos.ComponentInstance> list = p.getComponentsList();
            // An absent or empty field leaves the cache null, so the result is null rather than an
            // empty list and the next call reads the message again.
            if (list != null && !list.isEmpty()) {
                this.components = Lists.newArrayList();
                for (InstanceControllerProtos.ComponentInstance cp : list) {
                    this.components.add(convertFromProtoFormat(cp));
                }
            }
        }
        return this.components;
    }

    @Override
    public void setComponentInstances(List<ComponentInstance> componentInstances) {
        // Null clears both the stored field and the cache; a non-null list is kept by reference
        // and copied into the builder at the next getProto.
        if (componentInstances == null) {
            maybeInitBuilder();
            builder.clearComponents();
        }
        this.components = componentInstances;
    }

    /**
     * Freezes only the builder; a cached list is still held in components and is written in at the
     * next getProto.
     */
    @Override
    protected void build() {
        this.proto = this.builder.build();
        this.builder = null;
        this.viaProto = true;
    }


    @Override
    public String toString() {
        return TextFormat.printToString(getProto());
    }

    @Override
    public byte[] toBytes() {
        return getProto().toByteArray();
    }

    public static InstanceAllocation fromBytes(byte[] bytes) throws InvalidProtocolBufferException {
        InstanceControllerProtos.InstanceAllocation instanceAllocationProto = InstanceControllerProtos.InstanceAllocation.parseFrom(bytes);
        return new InstanceAllocationPBImpl(instanceAllocationProto);
    }

}
