/*
 * Describes a monitoring policy: the metric checkers that must all offend together, the reaction
 * type to request, and an optional instance role limiting where it applies. Equality compares all
 * four settings, including the checker list element by element.
 */
package aws157.instancecontroller.monitor.model;

import aws157.instancecontroller.InstanceControllerProtos;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ReactionPolicy {
    protected String policyName;
    private List<MetricChecker> metricCheckers;
    protected InstanceControllerProtos.MonitorReaction.ReactionType reactionType;
    /**
     * Null means the policy applies to both masters and slaves; when set, PolicyRecord skips the
     * policy on the other role.
     */
    private InstanceRole instanceRole;

    public static enum InstanceRole {
        MASTER, SLAVE;
    }

    public ReactionPolicy(String policyName, InstanceControllerProtos.MonitorReaction.ReactionType reactionType) {
        this.policyName = policyName;
        this.reactionType = reactionType;
        this.metricCheckers = new ArrayList<MetricChecker>();
    }

    public void setReactionType(InstanceControllerProtos.MonitorReaction.ReactionType reactionType) {
        this.reactionType = reactionType;
    }

    public InstanceControllerProtos.MonitorReaction.ReactionType getReactionType() {
        return reactionType;
    }

    public String getPolicyName() {
        return policyName;
    }

    /**
     * Returns the live list, so changes made through it alter this policy and its equality, but
     * not PolicyRecords already built from it.
     */
    public List<MetricChecker> getMetricCheckers() {
        return metricCheckers;
    }

    public void setInstanceRole(InstanceRole instanceRole) {
        this.instanceRole = instanceRole;
    }

    public InstanceRole getInstanceRole() {
        return instanceRole;
    }

    public void setMetricCheckers(List<MetricChecker> metricCheckers) {
        this.metricCheckers = metricCheckers;
    }

    /**
     * Holder for a list of policies in the public policyList field.
     */
    public static class ReactionPolicies {
        public List<ReactionPolicy> policyList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReactionPolicy that = (ReactionPolicy) o;
        return Objects.equals(policyName, that.policyName) &&
                Objects.equals(metricCheckers, that.metricCheckers) &&
                Objects.equals(reactionType, that.reactionType) &&
                Objects.equals(instanceRole, that.instanceRole);
    }

    @Override
    public int hashCode() {

        return Objects.hash(policyName, metricCheckers, reactionType, instanceRole);
    }
}
