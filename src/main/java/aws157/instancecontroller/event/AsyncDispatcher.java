package aws157.instancecontroller.event;

import aws157.instancecontroller.service.AbstractService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues events and hands them, one at a time on a single thread, to every handler registered for
 * the enum class of the event's type. Events queued before start are dispatched once it starts.
 */
public class AsyncDispatcher extends AbstractService implements Dispatcher {
    private static final Logger log = LoggerFactory.getLogger(AsyncDispatcher.class);

    private final BlockingQueue<Event> eventQueue;
    private final Map<Class<? extends Enum>, List<EventHandler>> eventDispatchers = new ConcurrentHashMap<>();
    private final EventHandler handlerInstance = new GenericEventHandler();

    private volatile boolean stopped;
    private Thread eventHandlingThread;

    public AsyncDispatcher() {
        this(new LinkedBlockingQueue<Event>());
    }

    public AsyncDispatcher(BlockingQueue<Event> eventQueue) {
        super("Dispatcher");
        this.eventQueue = eventQueue;
    }

    @Override
    protected void serviceStart() throws Exception {
        super.serviceStart();
        eventHandlingThread = new Thread(this::runEventLoop, "AsyncDispatcher event handler");
        eventHandlingThread.start();
    }

    /**
     * When a handler stops the dispatcher from the dispatching thread, that thread is not
     * interrupted; it ends after the current event.
     */
    @Override
    protected void serviceStop() throws Exception {
        stopped = true;
        if (eventHandlingThread != null && eventHandlingThread != Thread.currentThread()) {
            eventHandlingThread.interrupt();
        }
        super.serviceStop();
    }

    private void runEventLoop() {
        while (!stopped && !Thread.currentThread().isInterrupted()) {
            Event event;
            try {
                event = eventQueue.take();
            } catch (InterruptedException e) {
                log.info("AsyncDispatcher thread interrupted");
                return;
            }
            dispatch(event);
        }
    }

    /**
     * A handler's exception is logged, and the event still goes to the other handlers.
     */
    @SuppressWarnings("unchecked")
    protected void dispatch(Event event) {
        log.debug("Dispatching the event {}", event);
        Class<? extends Enum> type = event.getType().getDeclaringClass();
        List<EventHandler> handlers = eventDispatchers.get(type);
        if (handlers == null) {
            log.warn("No handler registered for {}", type);
            return;
        }
        for (EventHandler handler : handlers) {
            try {
                handler.handle(event);
            } catch (Exception e) {
                log.error("Error in dispatcher thread handling {}", event, e);
            }
        }
    }

    /**
     * Several handlers may be registered for one event type; each gets every event of it, in the
     * order registered.
     */
    @Override
    public void register(Class<? extends Enum> eventType, EventHandler handler) {
        log.info("Registering {} for {}", eventType, handler.getClass());
        eventDispatchers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    @Override
    public EventHandler getEventHandler() {
        return handlerInstance;
    }

    @Override
    public int getEventQueueSize() {
        return eventQueue.size();
    }

    class GenericEventHandler implements EventHandler<Event> {
        @Override
        public void handle(Event event) {
            try {
                eventQueue.put(event);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while queueing " + event, e);
            }
        }
    }
}
