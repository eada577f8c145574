/*
 * Answers a cleanup request by passing the request's list of encrypted step ids to the step
 * garbage collector and then replying through the RPC callback. Any exception while handing the
 * steps over becomes the response's error reason, and the callback is always invoked.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.master.steprunner.StepGarbageCollector;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the "CleanupSteps" RPC call by handing the received steps
 * to the step garbage collector.
 */
public class GCStepsActivity {
    private static Logger log = LoggerFactory.getLogger(GCStepsActivity.class);
    private final StepGarbageCollector stepGarbageCollector;

    public GCStepsActivity(StepGarbageCollector stepGarbageCollector) {
        this.stepGarbageCollector = stepGarbageCollector;
    }

    public void cleanupSteps(
            RpcController controller, InstanceControllerProtos.CleanupStepsRequest request,
            RpcCallback<InstanceControllerProtos.CleanupStepsResponse> done) {
        InstanceControllerProtos.CleanupStepsResponse.Builder response = InstanceControllerProtos.CleanupStepsResponse.newBuilder();
        try {
            log.info("Recieved GC Message. Number of Steps: {}", request.getEncryptedStepIdCount());
            // Without a collector, the request is still answered with an empty success response,
            // but no steps are queued.
            if (stepGarbageCollector != null) {
                stepGarbageCollector.addStepsToGC(request.getEncryptedStepIdList());
            }
        } catch (Exception e) {
            response.setErrorReason("Failed to GC Steps. Message: " + e.getMessage());
        } finally {
            // Running the callback in finally means the caller always gets a reply, and an error
            // reason is set only if handing off the steps threw.
            done.run(response.build());
        }
    }
}
