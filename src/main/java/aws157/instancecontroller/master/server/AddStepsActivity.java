/*
 * Handles the add-steps RPC. Inside one database transaction, it looks up which requested step ids
 * already exist and saves a new PENDING StepEntity for each of the others. Afterwards, the step
 * execution manager is notified if anything was added. The callback always receives a response,
 * which carries an error reason when the transaction threw.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceControllerProtos.AddStepResponse;
import aws157.instancecontroller.InstanceControllerProtos.AddStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.master.steprunner.StepExecutionManager;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.TextFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddStepsActivity {
    private static Logger logger = LoggerFactory.getLogger(AddStepsActivity.class);
    final HibernateConnector hibernateConnector;
    final StepExecutionManager stepExecutionManager;

    public AddStepsActivity(HibernateConnector hibernateConnector, StepExecutionManager stepExecutionManager) {
        this.hibernateConnector = hibernateConnector;
        this.stepExecutionManager = stepExecutionManager;
    }

    public void addSteps(final RpcController controller,
                         AddStepsRequest request,
                         final RpcCallback<AddStepResponse> done) {
        final AddStepResponse.Builder response = AddStepResponse.newBuilder();
        final AddStepsRequest finalRequest = request;

        logger.info("addSteps:\n{}", TextFormat.printToString(request).trim());
        // An atomic holder lets the anonymous work unit count saves and lets the finally block
        // read the total.
        final AtomicInteger numStepAdded = new AtomicInteger();
        try {
            hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    List<String> esids = extractEncryptedStepIds(finalRequest);
                    HashMap<String, StepEntity> esidToStepMap = new HashMap<String, StepEntity>();
                    // With no steps in the request, the query is skipped rather than run with an
                    // empty IN list.
                    if (esids.size() > 0) {
                        List<StepEntity> steps = session.createCriteria(StepEntity.class)
                                .add(Restrictions.in("encodedStepId", esids)).list();
                        for (StepEntity s : steps) {
                            esidToStepMap.put(s.getEncodedStepId(), s);
                        }
                    }
                    List<Step> stepList = finalRequest.getStepList();
                    for (Step step : stepList) {
                        // Duplicates are skipped both against stored rows and within the request,
                        // since each new entity is added to the map. For example, requesting ids
                        // [a, a, b] with none stored saves two entities.
                        if (esidToStepMap.containsKey(step.getId())) {
                            continue;
                        }
                        StepEntity entity = new StepEntity(step);
                        session.save(entity);
                        esidToStepMap.put(step.getId(), entity);
                        numStepAdded.incrementAndGet();
                    }
                }
            });
        } catch (RuntimeException e) {
            logger.error("Exeception Thrown when trying to add step.", e);
            response.setErrorReason(MutualRpcServlet.handleException(e));
            // The finally block still runs after this return, so done receives the response
            // carrying the error reason.
            return;
        } finally {
            // stepsAdded is called only when at least one entity was saved, so a request
            // containing only known ids sends no notification.
            if (numStepAdded.get() > 0) {
                logger.info("Added {} new step", numStepAdded.get());
                stepExecutionManager.stepsAdded();
            }
            done.run(response.build());
        }
    }

    private ArrayList<String> extractEncryptedStepIds(AddStepsRequest request) {
        List<Step> stepList = request.getStepList();
        ArrayList<String> uidList = new ArrayList<String>();
        for (Step step:stepList) {
            uidList.add(step.getId());
        }
        return uidList;
    }
}
