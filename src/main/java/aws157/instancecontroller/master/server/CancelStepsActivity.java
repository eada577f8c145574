/*
 * Handles the cancel-steps RPC. Requested steps are deduplicated by id. Stored rows that are still
 * PENDING are set to CANCELLED and passed to JobFlowStateUpdater, and ids with no row are inserted
 * as new CANCELLED steps. The three stages use separate transactions but run inside one block
 * synchronized on StepEntity.class. markStepsCancelled removes every found id from the shared map,
 * so addCancelledSteps only sees ids that were not found. Each outcome is reported to a shared
 * DbErrorTracker, and the callback is invoked on success and failure alike.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceControllerProtos.CancelStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.CancelStepsResponse;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.JobFlowStateUpdater;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.fetcher.DbErrorTracker;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.common.base.Joiner;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity is called to cancel one or more pending steps
 * and add any new steps that are in the cancelled state passed
 * in.
 */
public class CancelStepsActivity {
    private static Logger log = LoggerFactory.getLogger(CancelStepsActivity.class);

    /**
     * Static, so all instances share one tracker; each constructor call replaces its metrics
     * context.
     */
    private static final DbErrorTracker dbErrorTracker = new DbErrorTracker("CancelStepsActivity");

    final HibernateConnector hibernateConnector;
    private MetricsContext metricsContext;

    public CancelStepsActivity(Context context, HibernateConnector hibernateConnector) {
        this.hibernateConnector = hibernateConnector;
        metricsContext = context.getMetricsContext();
        dbErrorTracker.setMetricsContext(metricsContext);
    }

    /**
     * Example: for ids [a, b, a, c], where a is stored PENDING and b is stored RUNNING, the map
     * keeps a, b and c. Then a is cancelled, b is dropped untouched, and c is inserted as
     * CANCELLED. The log reports 2 cancelled out of 4 requested.
     */
    public void cancelSteps(final RpcController controller,
                            CancelStepsRequest request,
                            final RpcCallback<CancelStepsResponse> done) {
        final CancelStepsResponse.Builder response = CancelStepsResponse.newBuilder();

        try {
            List<Step> cancelPendingSteps = request.getStepList();
            List<String> cancelledEncryptedStepIds = new ArrayList<String>();

            List<StepEntity> candidateSteps = new ArrayList<StepEntity>();
            // dedup the steps by encryptedId.
            Map<String, Step> cancelPendingStepsMap = new HashMap<String, Step>();
            for (Step step : cancelPendingSteps) {
                // The first Step seen for an id wins; later entries with the same id are ignored.
                if (!cancelPendingStepsMap.containsKey(step.getId())) {
                    cancelPendingStepsMap.put(step.getId(), step);
                }
            }
            // Make sure we don't update (cancel) steps in a running state, by locking
            // on StepEntity.class.
            synchronized (StepEntity.class) {
                // Order matters: the fetch fills candidateSteps, the marking stage removes found
                // ids from the map, and only then are the remaining map values copied into the
                // list for insertion.
                fetchStepsByStepIds(candidateSteps, cancelPendingStepsMap.keySet());
                markStepsCancelled(candidateSteps, cancelPendingStepsMap, cancelledEncryptedStepIds);
                addCancelledSteps(new ArrayList<Step>(cancelPendingStepsMap.values()),
                    cancelledEncryptedStepIds);
            }
            log.info("Cancelled {} steps, requested cancel for {} steps: {}",
                cancelledEncryptedStepIds.size(),
                cancelPendingSteps.size(), Joiner.on(",").join(extractEncryptedStepIds(cancelPendingSteps)));
            dbErrorTracker.reportSuccess();
        } catch (Exception e) {
            dbErrorTracker.reportError(e);
            response.setErrorReason(MutualRpcServlet.handleException(e));
            return;
        } finally {
            done.run(response.build());
            // Evaluated after the callback has run, whether the request succeeded or failed.
            dbErrorTracker.evaluateShutdown();
        }
    }

    private void fetchStepsByStepIds(final List<StepEntity> result, final Set<String> encryptedStepIdsSet) {
        // An empty id set returns without querying, leaving result empty.
        if (encryptedStepIdsSet.isEmpty()) {
            return;
        }
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                List<StepEntity> pendingSteps = session.createCriteria(StepEntity.class)
                        .add(Restrictions.in("encodedStepId", new ArrayList<String>(encryptedStepIdsSet)))
                        .addOrder(Order.asc("stepId")).list();
                for (StepEntity se : pendingSteps) {
                    result.add(se);
                }
            }
        });
    }

    private void markStepsCancelled(final List<StepEntity> candidateSteps,
            final Map<String, Step> cancelPendingStepsMap,
            final List<String> cancelledEncryptedStepIds) {
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                for (StepEntity stepEntity : candidateSteps) {
                    String encryptedStepId = stepEntity.getEncodedStepId();
                    // Only PENDING steps change; steps in any other state, including already
                    // CANCELLED ones, are left as they are and not counted.
                    if (stepEntity.getStepRecord().getState() == StepRecord.StepState.PENDING) {
                        stepEntity.setProcessCancel(StepState.CANCELLED);
                        session.update(stepEntity);
                        JobFlowStateUpdater.updateStep(stepEntity, null);
                        cancelledEncryptedStepIds.add(encryptedStepId);
                    }
                    // Removed whatever the state, so a step found in the database is never
                    // inserted again by addCancelledSteps.
                    cancelPendingStepsMap.remove(encryptedStepId);
                }
            }
        });
    }

    private void addCancelledSteps(final List<Step> cancelPendingStepList,
            final List<String> cancelledEncryptedStepIds) {
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                List<String> esids = extractEncryptedStepIds(cancelPendingStepList);
                int addedSteps = 0;
                Set<String> existingStepsSet = new HashSet<String>();
                // Stored ids are looked up again inside this transaction, and any id already
                // present is skipped instead of being saved twice.
                if (esids.size() > 0) {
                    List<StepEntity> existingSteps = session.createCriteria(StepEntity.class)
                            .add(Restrictions.in("encodedStepId", esids)).list();
                    for (StepEntity s : existingSteps) {
                        existingStepsSet.add(s.getEncodedStepId());
                    }
                }
                for (Step step : cancelPendingStepList) {
                    if (existingStepsSet.contains(step.getId())) {
                        continue;
                    }
                    StepEntity cancelledStep = new StepEntity(step);
                    // The constructor leaves the new entity PENDING, so it is switched to
                    // CANCELLED before its first save and is stored already cancelled.
                    cancelledStep.setProcessCancel(StepState.CANCELLED);
                    session.save(cancelledStep);
                    cancelledEncryptedStepIds.add(step.getId());
                    addedSteps++;
                }
                log.info("Added {} new cancelled steps", addedSteps);
            }
        });
    }

    private ArrayList<String> extractEncryptedStepIds(List<Step> steps) {
        ArrayList<String> uidList = new ArrayList<String>();
        for (Step step:steps) {
            uidList.add(step.getId());
        }
        return uidList;
    }
}
