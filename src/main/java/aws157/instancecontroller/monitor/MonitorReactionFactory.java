/*
 * Converts a policy record into a MonitorReaction message. The message carries the metric of each
 * offend record, the policy's name and reaction type, the record's reaction creation time, and an
 * id that joins the instance id and the policy name.
 */
package aws157.instancecontroller.monitor;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.InstanceControllerProtos.MonitorReaction;
import aws157.instancecontroller.monitor.model.OffendRecord;
import aws157.instancecontroller.monitor.model.PolicyRecord;

import java.util.ArrayList;
import java.util.List;

public class MonitorReactionFactory {


    /**
     * create a MonitorReaction from the offend records of a policy record.
     * @param instanceId InstanceId
     * @param policyRecord PolicyRecord
     * @return return a MonitorReaction
     */
    public static MonitorReaction createMonitorReaction(String instanceId, PolicyRecord policyRecord) {
        // Metrics follow the iteration order of the offend record map's values, which depends on
        // the map type used.
        List<MonitorMetric> currentMetrics = new ArrayList<>();

        for (OffendRecord off : policyRecord.getOffendRecordMap().values()) {
            currentMetrics.add(off.getMetric());
        }
        String policyName = policyRecord.getReactionPolicy().getPolicyName();

        return MonitorReaction.newBuilder()
                .setInstanceId(instanceId)
                .setReactionType(policyRecord.getReactionPolicy().getReactionType())
                .setPolicyName(policyName)
                .addAllMetrics(currentMetrics)
                .setInfo("")
                .setReactionId(getReactionId(instanceId, policyName))
                .setTime(policyRecord.getReactionCreateTime())
                .build();
    }

    /**
     * For example, "node1" and "CpuPolicy" give "node1/CpuPolicy", so every reaction for the same
     * instance and policy has the same id.
     */
    public static String getReactionId(String instanceId, String policyName) {
        return instanceId + "/" + policyName;
    }

}
