/*
 * Mutable public record of one step: the jar and main class it runs with which arguments, its
 * protobuf-defined state, timing and created jobs.
 */
package aws157.instancecontroller.publicinfo;

import aws157.instancecontroller.InstanceControllerProtos;

import java.util.List;

public class StepState {

    public enum Type {
        HadoopJarStep
    }

    public int id;
    public Type type;
    public String jar;
    public String mainClass;
    public List<String> args;
    public InstanceControllerProtos.StepRecord.StepState state;
    public Long startDateTime;
    public Long endDateTime;
    public List<String> createdJobs;

}
