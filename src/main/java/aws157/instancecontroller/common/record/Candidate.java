/*
 * Holds one candidate host's numeric id, instance id, private DNS name, private IP and role as a
 * record obtained from RecordFactory. Static helpers turn lists of candidates into short display
 * strings, or into Instance records built through Instance's five-argument factory.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public abstract class Candidate {
    /**
     * Sets all five fields on a fresh record from RecordFactory and returns it.
     */
    public static Candidate newInstance(int id, String privateDns, String privateIp, String instanceId, String role) {
        Candidate c = RecordFactory.newRecord(Candidate.class);
        c.setId(id);
        c.setInstanceId(instanceId);
        c.setPrivateDns(privateDns);
        c.setPrivateIp(privateIp);
        c.setRole(role);
        return c;
    }

    /**
     * Passes the bytes straight to RecordFactory; no setters run here.
     */
    public static Candidate newInstance(byte[] bytes) {
        return RecordFactory.newRecord(Candidate.class, bytes);
    }

    protected abstract void build();

    public abstract byte[] toBytes();

    public abstract int getId();

    public abstract void setId(int id);

    public abstract String getPrivateDns();

    public abstract void setPrivateDns(String privateDns);

    public abstract String getPrivateIp();

    public abstract void setPrivateIp(String privateIp);

    public abstract String getInstanceId();

    public abstract void setInstanceId(String instanceId);

    public abstract String getRole();

    public abstract void setRole(String role);

    /**
     * Returns null for a null or empty list. Otherwise it returns a lazy Guava view that formats
     * each candidate when it is read; for example, id 3, instance i-1 and DNS host-a give {3, i-1,
     * host-a}.
     */
    public static List<String> transform(List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        return Lists.transform(candidates, new Function<Candidate, String>() {
            @Nullable
            @Override
            public String apply(@Nullable Candidate candidate) {
                return String.format("{%s, %s, %s}",
                        candidate.getId(),
                        candidate.getInstanceId(),
                        candidate.getPrivateDns());
            }
        });
    }

    /**
     * Unlike transform, a null or empty input yields a new empty ArrayList rather than null.
     */
    public static List<Instance> transformToInstanceList(List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return new ArrayList<>();
        }
        return Lists.transform(candidates, new Function<Candidate, Instance>() {
            @Nullable
            @Override
            public Instance apply(@Nullable Candidate candidate) {
                // Each Instance comes from the five-argument Instance factory, so it gets state
                // INIT, vcore and memory of -1, and no rack, zone, tags or disks. The view
                // rebuilds the Instance on every read, so repeated reads of one position give
                // distinct objects.
                return Instance.newInstance(candidate.getInstanceId(),
                        candidate.getId(),
                        candidate.getPrivateDns(),
                        candidate.getPrivateIp(),
                        candidate.getRole());
            }
        });
    }
}
