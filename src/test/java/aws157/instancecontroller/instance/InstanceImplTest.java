/*
 * Builds InstanceImpl objects on a desktop context and an AsyncDispatcher that is never started,
 * feeds them events through handle, and checks three things: the resulting state, the arcs the
 * listener saw, and how many events were queued. A @Before hook writes the desktop user data into
 * UserDataProvider's static cache by reflection. An @After hook clears it, so each test reads the
 * same user data and leaves none behind for other test classes.
 */
package aws157.instancecontroller.instance;

import static org.junit.Assert.assertEquals;

import aws157.instancecontroller.DesktopMetadata;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.event.AsyncDispatcher;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives InstanceImpl's transition table. The dispatcher is not started, so the events that the
 * transitions send stay in its queue.
 */
public class InstanceImplTest {
  private final DesktopMetadata metadata = new DesktopMetadata("localhost", "127.0.0.1");
  private final Context context = new Context(null).withEc2Metadata(metadata);
  private final AsyncDispatcher dispatcher = new AsyncDispatcher();
  /**
   * The listener that newInstance passes records each change as "OLD->NEW", so a test can compare
   * the whole history with one toString.
   */
  private final List<String> transitions = new ArrayList<>();

  @Before
  public void useDesktopUserData() throws Exception {
    // The desktop user data (a master) stands in for the metadata service.
    setCachedUserData(metadata.getUserData());
  }

  @After
  public void clearUserData() throws Exception {
    // The cache is static, so unless it is reset to null the value would outlive this class.
    setCachedUserData(null);
  }

  /**
   * Writes the private static field userData directly; null works as the target only because the
   * field is static, and renaming that field makes every test here throw NoSuchFieldException.
   */
  private static void setCachedUserData(Object userData) throws Exception {
    Field field = UserDataProvider.class.getDeclaredField("userData");
    field.setAccessible(true);
    field.set(null, userData);
  }

  private InstanceImpl newInstance(InstanceState initState) {
    // The reboot test expects an instance made here with RUNNING to report REBOOTED straight away.
    return new InstanceImpl(context, dispatcher,
        (oldState, newState) -> transitions.add(oldState + "->" + newState), initState, true);
  }

  @Test
  public void eventNotTakenInCurrentStateIsRefused() {
    InstanceImpl instance = newInstance(InstanceState.INIT);
    // INIT has no arc for InstanceJoinedEvent, so the state, the listener and the queue must all
    // stay untouched.
    instance.handle(new InstanceJoinedEvent());
    assertEquals(InstanceState.INIT, instance.getState());
    assertEquals(0, transitions.size());
    assertEquals(0, dispatcher.getEventQueueSize());

    // From INIT this event does have an arc: one transition is reported, and the one follow-up
    // event it posts stays queued because the dispatcher never runs.
    instance.handle(new InstanceInitializeEvent());
    assertEquals(InstanceState.PENDING_JOIN, instance.getState());
    assertEquals("[INIT->PENDING_JOIN]", transitions.toString());
    assertEquals(1, dispatcher.getEventQueueSize());
  }

  @Test
  public void rebootedMasterGoesToTheStateItsMultipleArcReturns() {
    InstanceImpl instance = newInstance(InstanceState.RUNNING);
    // The instance already reports REBOOTED without any listener call, since the history below
    // holds only the later arc.
    assertEquals(InstanceState.REBOOTED, instance.getState());
    // The multiple arc out of REBOOTED picks its target at run time; given RUNNING as the earlier
    // state it returns RECOVERING.
    instance.handle(new InstanceRebootedEvent(InstanceState.RUNNING));
    assertEquals(InstanceState.RECOVERING, instance.getState());
    assertEquals("[REBOOTED->RECOVERING]", transitions.toString());
    assertEquals(1, dispatcher.getEventQueueSize());
  }
}
