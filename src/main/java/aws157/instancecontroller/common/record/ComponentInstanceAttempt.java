/*
 * Records one attempt of a component instance: its composite id, its ComponentState, a version
 * number and a millisecond timestamp. Records come from RecordFactory, either filled through the
 * setters and then build(), or from raw bytes. transform renders a list of attempts as readable
 * strings.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

public abstract class ComponentInstanceAttempt {
    public static ComponentInstanceAttempt newInstance(ComponentInstanceAttemptId componentInstanceAttemptId,
                                                       ComponentState state, long version, long timestamp) {
        ComponentInstanceAttempt component = RecordFactory.newRecord(ComponentInstanceAttempt.class);
        component.setComponentInstanceAttemptId(componentInstanceAttemptId);
        component.setState(state);
        component.setVersion(version);
        component.setTimestamp(timestamp);
        component.build();
        return component;
    }

    /**
     * Stamps the attempt with System.currentTimeMillis() at creation, so two calls with the same
     * arguments can differ only in timestamp.
     */
    public static ComponentInstanceAttempt newInstance(ComponentInstanceAttemptId componentInstanceAttemptId,
                                                       ComponentState state, long version) {
        return newInstance(componentInstanceAttemptId, state, version, System.currentTimeMillis());
    }

    /**
     * Passes the bytes directly to RecordFactory; no setters or build() run here.
     */
    public static ComponentInstanceAttempt newInstance(byte[] bytes) {
        return RecordFactory.newRecord(ComponentInstanceAttempt.class, bytes);
    }

    public abstract ComponentInstanceAttemptId getComponentInstanceAttemptId();

    public abstract void setComponentInstanceAttemptId(ComponentInstanceAttemptId componentInstanceAttemptId);

    public abstract ComponentState getState();

    public abstract void setState(ComponentState state);

    public abstract long getVersion();

    public abstract void setVersion(long version);

    public abstract long getTimestamp();

    public abstract void setTimestamp(long timestamp);

    protected abstract void build();

    public abstract byte[] toBytes();

    /**
     * Returns null for a null or empty list. Otherwise it returns a lazy Guava view whose strings
     * are produced again on each read, so later changes to an attempt show up in them.
     */
    public static List<String> transform(List<ComponentInstanceAttempt> componentInstanceAttempts) {
        if (componentInstanceAttempts == null || componentInstanceAttempts.isEmpty()) {
            return null;
        }
        return Lists.transform(componentInstanceAttempts, new Function<ComponentInstanceAttempt, String>() {
            @Nullable
            @Override
            public String apply(@Nullable ComponentInstanceAttempt componentInstanceAttempt) {
                // Each attempt and its id record must be non-null, since both are dereferenced.
                // For example, name zk, instance i-1, id 0, state CONFIGURED, version 4 and
                // timestamp 1000 give {name: zk, instance: i-1, id: 0, state: CONFIGURED, version:
                // 4, timestamp: 1000}.
                return String.format("{name: %s, instance: %s, id: %s, state: %s, version: %d, timestamp: %d}",
                        componentInstanceAttempt.getComponentInstanceAttemptId().getName(),
                        componentInstanceAttempt.getComponentInstanceAttemptId().getInstanceId(),
                        componentInstanceAttempt.getComponentInstanceAttemptId().getId(),
                        componentInstanceAttempt.getState(),
                        componentInstanceAttempt.getVersion(),
                        componentInstanceAttempt.getTimestamp());
            }
        });
    }
}
