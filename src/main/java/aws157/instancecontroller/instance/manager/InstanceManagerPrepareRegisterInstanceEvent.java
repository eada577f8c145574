/*
 * Event of type PREPARE_REGISTER_INSTANCE that may carry a list of candidates.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.common.record.Candidate;

import java.util.List;

/**
 * Event that's triggered when PrepareRegisterInstance is invoked
 */
public class InstanceManagerPrepareRegisterInstanceEvent extends InstanceManagerEvent {
  private final List<Candidate> candidates;
  
  public InstanceManagerPrepareRegisterInstanceEvent() {
    // The no-argument form leaves candidates null, so getCandidates can return null.
    this(null);
  }
  
  public InstanceManagerPrepareRegisterInstanceEvent(List<Candidate> candidates) {
    super(InstanceManagerEventType.PREPARE_REGISTER_INSTANCE);
    this.candidates = candidates;
  }
  
  public List<Candidate> getCandidates() {
    return candidates;
  }
}
