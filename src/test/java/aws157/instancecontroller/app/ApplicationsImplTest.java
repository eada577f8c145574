/*
 * Builds ApplicationsImpl objects at a chosen starting state, with a counter as the persistence
 * callback and an unstarted AsyncDispatcher. It then sends an ApplicationsReadyEvent and checks
 * the new state, how often persistence ran and how many events were queued.
 */
package aws157.instancecontroller.app;

import static org.junit.Assert.assertEquals;

import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsState;
import aws157.instancecontroller.event.AsyncDispatcher;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Drives ApplicationsImpl's transition table; the unstarted dispatcher keeps what it is sent.
 */
public class ApplicationsImplTest {
  private final AsyncDispatcher dispatcher = new AsyncDispatcher();
  private final AtomicInteger persisted = new AtomicInteger();

  private ApplicationsImpl newApplications(ApplicationsState state) {
    Applications applications =
        Applications.newInstance("apps", "apps-1", Collections.emptyList(), Collections.emptyList());
    // persisted::incrementAndGet counts persistence calls. The counter and dispatcher are fields
    // shared by every object built in a test, so their counts add up across objects.
    return new ApplicationsImpl(applications, state, null, null, persisted::incrementAndGet, null,
        Collections.emptyList(), dispatcher);
  }

  @Test
  public void readyIsRefusedInNewAndTakenInStarting() {
    ApplicationsImpl fresh = newApplications(ApplicationsState.NEW);
    fresh.handle(new ApplicationsReadyEvent("apps"));
    assertEquals(ApplicationsState.NEW, fresh.getState());
    assertEquals(0, persisted.get());
    assertEquals(0, dispatcher.getEventQueueSize());

    ApplicationsImpl starting = newApplications(ApplicationsState.STARTING);
    starting.handle(new ApplicationsReadyEvent("apps"));
    assertEquals(ApplicationsState.RUNNING, starting.getState());
    // The counts carry over from the refused event, which added nothing, so 1 and 2 are entirely
    // the STARTING object's effects.
    assertEquals(1, persisted.get());
    assertEquals(2, dispatcher.getEventQueueSize());
  }
}
