package aws157.instancecontroller.instance;

import aws157.instancecontroller.common.record.Candidate;

import java.util.List;

/**
 * Marks an instance is initialized and ready for candidate registering and instance joining process.
 */
public class InstanceInitializeEvent extends InstanceEvent {
    /**
     * Null when built with the no-arg constructor, which the non-master reboot path uses to
     * re-register. It is passed to the manager unchanged.
     */
    private final List<Candidate> candidates;

    public InstanceInitializeEvent() {
        this(null);
    }

    public InstanceInitializeEvent(List<Candidate> candidates) {
        super(InstanceEventType.INITIALIZE);
        this.candidates = candidates;
    }

    /**
     * @return Candidates that should be registered.
     */
    public List<Candidate> getCandidates() {
        return candidates;
    }
}
