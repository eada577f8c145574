/*
 * Mutable public snapshot of a job flow's cluster-wide settings, including master details and its
 * instance groups as InstanceGroupState objects.
 */
package aws157.instancecontroller.publicinfo;

import java.util.List;

public class JobFlowState {

    public String jobFlowId;
    public Long jobFlowCreationInstant;
    public Integer instanceCount;
    public String masterInstanceId;
    public String masterPrivateDnsName;
    public String masterInstanceType;
    public String slaveInstanceType;
    public String hadoopVersion;
    public List<InstanceGroupState> instanceGroups;
}
