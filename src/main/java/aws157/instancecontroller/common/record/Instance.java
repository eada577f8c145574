/*
 * Describes one host in the cluster: cloud instance id, numeric id, optional node id, private DNS
 * and IP, role string and InstanceState. It also holds rack, availability zone, vcore and memory
 * figures, tags and disk partitions. Every field-taking factory funnels into the thirteen-argument
 * one, which runs every setter and then build(); the shorter forms fill missing fields with null,
 * INIT or -1. The static helpers map instance lists to ids or to display strings as lazy Guava
 * views.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

public abstract class Instance {
    /**
     * Only this factory sets fields itself; every other field-taking overload ends up here. A new
     * field therefore needs a setter call here and a default in each shorter overload. The
     * availabilityZone argument is stored through setAz.
     */
    public static Instance newInstance(String instanceId,
                                       int id,
                                       String nodeId,
                                       String privateDnsName,
                                       String role,
                                       InstanceState state,
                                       String privateIp,
                                       String rack,
                                       String availabilityZone,
                                       int vcore,
                                       long memory,
                                       List<String> tags,
                                       List<DiskPartition> diskPartitions) {
        Instance instance = RecordFactory.newRecord(Instance.class);
        instance.setInstanceId(instanceId);
        instance.setId(id);
        instance.setNodeId(nodeId);
        instance.setPrivateDnsName(privateDnsName);
        instance.setRole(role);
        instance.setState(state);
        instance.setPrivateIp(privateIp);
        instance.setRack(rack);
        instance.setAz(availabilityZone);
        instance.setVcore(vcore);
        instance.setMemory(memory);
        instance.setTags(tags);
        instance.setDiskPartitions(diskPartitions);
        instance.build();
        return instance;
    }

    /**
     * Same as the full factory, with nodeId set to null.
     */
    public static Instance newInstance(String instanceId,
                                       int id,
                                       String privateDnsName,
                                       String role,
                                       InstanceState state,
                                       String privateIp,
                                       String rack,
                                       String availabilityZone,
                                       int vcore,
                                       long memory,
                                       List<String> tags,
                                       List<DiskPartition> diskPartitions) {
        return newInstance(instanceId, id, null, privateDnsName, role, state, privateIp,
                rack, availabilityZone, vcore, memory, tags, diskPartitions);
    }

    /**
     * Uses defaults for a newly seen host: state INIT, vcore and memory of -1, and null rack,
     * zone, tags and disk partitions. The argument order here puts privateIp before role, while
     * the full factory takes role, then state, then privateIp.
     */
    public static Instance newInstance(String instanceId,
                                       int id,
                                       String nodeId,
                                       String privateDnsName,
                                       String privateIp,
                                       String role) {
        return newInstance(instanceId, id, nodeId, privateDnsName, role, InstanceState.INIT, privateIp,
                null, null, -1, -1, null, null);
    }

    /**
     * Uses the same defaults as the six-argument form, with nodeId null;
     * Candidate.transformToInstanceList builds its Instances through this overload.
     */
    public static Instance newInstance(String instanceId,
                                       int id,
                                       String privateDnsName,
                                       String privateIp,
                                       String role) {
        return newInstance(instanceId, id, null, privateDnsName, role, InstanceState.INIT, privateIp,
                null, null, -1, -1, null, null);
    }

    /**
     * Hands the bytes to RecordFactory without running any setter or build().
     */
    public static Instance newInstance(byte[] bytes) {
        return RecordFactory.newRecord(Instance.class, bytes);
    }

    public abstract String getInstanceId();

    public abstract void setInstanceId(String instanceId);

    public abstract int getId();

    public abstract void setId(int id);

    public abstract String getNodeId();

    public abstract void setNodeId(String nodeId);

    public abstract String getPrivateDnsName();

    public abstract void setPrivateDnsName(String privateDnsName);

    public abstract String getRole();

    public abstract void setRole(String role);

    public abstract InstanceState getState();

    public abstract void setState(InstanceState state);

    public abstract String getPrivateIp();

    public abstract void setPrivateIp(String privateIp);

    public abstract String getRack();

    public abstract void setRack(String rack);

    public abstract String getAz();

    public abstract void setAz(String az);

    /**
     * The short factories store -1 here and in memory when the figure is not known.
     */
    public abstract int getVcore();

    public abstract void setVcore(int vcore);

    public abstract long getMemory();

    public abstract void setMemory(long memory);

    public abstract List<String> getTags();

    public abstract void setTags(List<String> tags);

    public abstract List<DiskPartition> getDiskPartitions();

    public abstract void setDiskPartitions(List<DiskPartition> diskPartitions);

    protected abstract void build();

    public abstract byte[] toBytes();

    /**
     * Returns null, not an empty list, for null or empty input. Otherwise it returns a lazy view
     * of each instance's cloud instance id, recomputed on each read; a null element throws
     * NullPointerException when read.
     */
    public static List<String> transformToInstanceIds(List<Instance> instances) {
        if (instances == null || instances.isEmpty()) {
            return null;
        }
        return Lists.transform(instances, new Function<Instance, String>() {
            @Nullable
            @Override
            public String apply(@Nullable Instance instance) {
                return instance.getInstanceId();
            }
        });
    }

    /**
     * Follows the same null-on-empty rule. For example, id 3, instance i-1, DNS host-a and state
     * RUNNING give {3, i-1, host-a, RUNNING}.
     */
    public static List<String> transform(List<Instance> instances) {
        if (instances == null || instances.isEmpty()) {
            return null;
        }

        return Lists.transform(instances, new Function<Instance, String>() {
            @Nullable
            @Override
            public String apply(@Nullable Instance instance) {
                return String.format("{%s, %s, %s, %s}",
                        instance.getId(),
                        instance.getInstanceId(),
                        instance.getPrivateDnsName(),
                        instance.getState());
            }
        });
    }
}
