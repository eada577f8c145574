/*
 * Mutable record that ties an instance to its group and flags whether it is the master.
 */
package aws157.instancecontroller.publicinfo;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("UrF")
public class InstanceState {
    public String instanceGroupId;
    public boolean isMaster;
}
