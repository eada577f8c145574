/*
 * Implements the coordination operations by sending locks to the context's coordinator and sending
 * data, counters and sequence ids to the context's state store. acquireLock waits on a coordinator
 * lock and then hands back a token made of the lock name plus a number that rises with each
 * acquisition on this object. It keeps the lock under that token, so releaseLock needs that exact
 * token to find and release it. getComponentRunningInstanceCount reads the stored applications
 * attempt and counts the distinct instances of one component whose attempts are configured or
 * reconfigured.
 */
package aws157.instancecontroller.distribution;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.ComponentState;
import aws157.instancecontroller.coordinator.Lock;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base implementation for sharing common codes among different
 * {@link CoordinationProtocol}.
 */
public class BaseCoordinationProtocol implements CoordinationProtocol {
    private final Context context;
    /**
     * Locks currently held, keyed by token. It is a concurrent map because acquireLock writes to
     * it without synchronization while releaseLock is synchronized.
     */
    private Map<String, Lock> lockMap;
    /**
     * Starts at 0, so the first token ends in 1; for example, the third acquisition on this object
     * with name "leader" yields "leader3".
     */
    private AtomicLong sequence = new AtomicLong(0);

    public BaseCoordinationProtocol(Context context) {
        this.context = context;
        lockMap = Maps.newConcurrentMap();
    }

    @Override
    public String acquireLock(String name) throws Exception {
        // Fails fast with a RuntimeException when there is no coordinator or it is not ready,
        // before any lock is created.
        if (context.getCoordinator() == null || !context.getCoordinator().isReady()) {
            throw new RuntimeException("Coordinator is not ready");
        }
        Lock lock = context.getCoordinator().createLock(name);
        // A token is issued only after acquire returns; if acquire throws, nothing is recorded and
        // the sequence is not advanced.
        lock.acquire();
        String token = name + sequence.incrementAndGet();
        lockMap.put(token, lock);
        return token;
    }

    @Override
    public synchronized void releaseLock(String name, String token) throws Exception {
        // The lookup uses the token alone; name only appears in the error message.
        Lock lock = lockMap.get(token);
        if (lock == null) {
            throw new RuntimeException(
                    "Cannot find lock for name '" + name + "' and token '" + token + "'");
        }
        // Release happens before removal, so if release throws, the token stays in the map.
        lock.release();
        lockMap.remove(token);
    }

    @Override
    public void saveData(String name, String value) throws Exception {
        context.getStateStore().saveData(name, value);
    }

    @Override
    public String getData(String name) throws Exception {
        return context.getStateStore().getData(name);
    }

    @Override
    public long increaseCount(String name) throws Exception {
        return context.getStateStore().increaseCount(name);
    }

    @Override
    public long decreaseCount(String name) throws Exception {
        return context.getStateStore().decreaseCount(name);
    }

    @Override
    public long getCount(String name) throws Exception {
        return context.getStateStore().getCount(name);
    }

    /** Return the total number of running instances for
     * given component by checking component attempts.
     */
    @Override
    public int getComponentRunningInstanceCount(String componentName) throws Exception {
        // A null or empty name returns 0 without touching the state store.
        if (null == componentName || componentName.isEmpty()) {
            return 0;
        }

        ApplicationsAttempt applicationsAttempt =
            context.getStateStore().getApplicationsAttempt();
        if (null != applicationsAttempt) {
            return getCountFromComponentAttempts(componentName,
                applicationsAttempt.getServerComponentAttempts());
        }

        return 0;
    }

    /**
     * Counts distinct instance ids rather than attempts; for example, instance 1 CONFIGURED,
     * instance 1 RECONFIGURED and instance 2 in any other state give 1. A null or empty list gives
     * 0.
     */
    int getCountFromComponentAttempts(String componentName,
                List<ComponentInstanceAttempt> attempts) {
        if (null == attempts || attempts.isEmpty()) {
            return 0;
        }

        Set<String> runningInstanceSet = Sets.newHashSet();
        for (ComponentInstanceAttempt attempt : attempts) {
            if (componentName.equals(attempt
                .getComponentInstanceAttemptId().getName())
                && ((attempt.getState() == ComponentState.CONFIGURED)
                    || attempt.getState() == ComponentState.RECONFIGURED)) {
                runningInstanceSet.add(
                    attempt.getComponentInstanceAttemptId().getInstanceId());
            }
        }
        return runningInstanceSet.size();
    }

    /**
     * These sequence ids come from the state store and are separate from the in-memory counter
     * used for lock tokens.
     */
    @Override
    public long getSequenceId() throws Exception {
        return context.getStateStore().getSequenceId();
    }

    @Override
    public long increaseAndGetSequenceId() throws Exception {
        return context.getStateStore().increaseAndGetSequenceId();
    }
}
