/*
 * Checks that AsyncDispatcher calls every handler registered for an event's type, in the order
 * they were registered, even when an earlier handler throws. By the time that is checked, the
 * handler registered for another type has not been called. The event is queued before the
 * dispatcher is initialised and started, so delivery of early events is covered as well.
 */
package aws157.instancecontroller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.app.ApplicationsReadyEvent;
import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.instance.manager.InstanceManagerEventType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncDispatcherTest {

  /**
   * ApplicationsEventType gets two handlers, as InstanceControllerService registers it; the first
   * one fails.
   */
  @Test
  public void everyHandlerOfTheEventTypeGetsTheEvent() throws Exception {
    AsyncDispatcher dispatcher = new AsyncDispatcher();
    // A copy-on-write list, because the handlers add to it on the dispatcher's thread while the
    // test thread reads it.
    List<String> received = new CopyOnWriteArrayList<>();
    // Only the second handler counts down, so once the latch opens both handlers of the type have
    // run.
    CountDownLatch delivered = new CountDownLatch(1);
    dispatcher.register(ApplicationsEventType.class, event -> {
      received.add("forwarder");
      // The exception must not keep the second handler from receiving the event.
      throw new IllegalStateException("handler failure");
    });
    dispatcher.register(ApplicationsEventType.class, event -> {
      received.add("attempt manager");
      delivered.countDown();
    });
    dispatcher.register(InstanceManagerEventType.class, event -> received.add("instance manager"));

    // Queued before the dispatcher starts, as during InstanceControllerService's init.
    dispatcher.getEventHandler().handle(new ApplicationsReadyEvent("apps"));
    // No configuration is passed to init.
    dispatcher.init(null);
    dispatcher.start();
    try {
      assertTrue(delivered.await(10, TimeUnit.SECONDS));
      // The exact list proves the order and the absence of the instance manager handler.
      assertEquals("[forwarder, attempt manager]", received.toString());
    } finally {
      // Stopped in finally so the dispatcher's thread ends even when an assertion fails.
      dispatcher.stop();
    }
  }
}
