package aws157.instancecontroller.instance.manager;

import org.joda.time.Duration;

/**
 * The event is used to notify start processes does not ready in starting time wait period.
 */
public class InstanceManagerApplicationsTimeoutEvent extends InstanceManagerEvent {
  private final Duration startWaitPeriod;

  public InstanceManagerApplicationsTimeoutEvent(Duration startWaitPeriod) {
    super(InstanceManagerEventType.APPLICATIONS_TIMEOUT);
    // The wait period that ran out, kept so handlers can report how long startup was allowed.
    this.startWaitPeriod = startWaitPeriod;
  }

  public Duration getStartWaitPeriod() {
    return startWaitPeriod;
  }
}
