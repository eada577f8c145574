/*
 * Helpers for step records: they merge database and state-store step lists by step id, and they
 * format step entities as one-line trace strings for the log.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.master.model.StepEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepsUtils {
    private static Logger log = LoggerFactory.getLogger(StepsUtils.class);

    /**
     * The database copy wins on a shared id, and a state-store record is added only when its id is
     * absent. For db {A, B} and store {B2, C}, the result holds A, B and C, with B from the
     * database. The order follows the HashMap, not the inputs.
     */
    public static List<InstanceControllerProtos.StepRecord> mergeStepRecords(
            List<InstanceControllerProtos.StepRecord> stepsInDb,
            List<InstanceControllerProtos.StepRecord> stepsInStateStore) {
        // Build a map of step id to step record. Read steps from db first,
        // then coalesce with step entries from state store
        Map<String, InstanceControllerProtos.StepRecord> result = new HashMap<>();
        for (InstanceControllerProtos.StepRecord stepRecord : stepsInDb) {
            result.put(stepRecord.getId(), stepRecord);
        }
        for (InstanceControllerProtos.StepRecord stepInStateStore : stepsInStateStore) {
            if (!result.containsKey(stepInStateStore.getId())) {
                // Step is in state store but not in db, add step record
                result.put(stepInStateStore.getId(), stepInStateStore);
            }
        }

        return new ArrayList<>(result.values());
    }

    public static String getStepTraceStr(StepEntity e) {
        InstanceControllerProtos.StepRecord stepRecord = e.getStepRecord();
        InstanceControllerProtos.Step step = e.getStep();
        // A step with no end instant is measured up to now, and a step with no start instant
        // reports a duration of 0.
        long endTime = stepRecord.hasEndInstant() ?
                stepRecord.getEndInstant() :
                System.currentTimeMillis();
        long duration = stepRecord.hasStartInstant() ?
                endTime - stepRecord.getStartInstant() :
                0;
        // Duration is in ms and is cut down to whole seconds: start 1000 and end 66000 give 65,
        // printed right-aligned in six columns.
        return String.format(
                "Step %d %s %6d sec %s",
                e.getStepId(),
                stepRecord.getState().toString(),
                duration / 1000,
                step.getJar());
    }

    public static void logSteps(List<StepEntity> stepEntityList){
        // Any exception, including the one a null list raises, is caught and logged at info, so
        // tracing never fails the caller.
        try {
            if(stepEntityList.isEmpty()){
                return;
            }
            if(stepEntityList.size() == 1){
                log.info(getStepTraceStr(stepEntityList.get(0)));
            } else {
                // Several steps are combined into one log entry, each on its own line after a
                // newline and a space.
                StringBuilder sb = new StringBuilder();
                for(StepEntity e : stepEntityList){
                    sb.append("\n ");
                    sb.append(getStepTraceStr(e));
                }
                log.info("{} Steps: {}",stepEntityList.size(), sb.toString());
            }
        } catch (Exception e){
            log.info("logSteps {}", e.getMessage());
        }
    }
}
