/*
 * Shared numeric limits that size the embedded Jetty servers' worker pools, connector accept
 * queues and request-throttling filters.
 */
package aws157.instancecontroller.master;

public final class Constants {
    
    public static final int REQUESTS_ACCEPT_SIZE = 20;
    /**
     * Passed to DoSFilter as its maxWaitMs value whenever no override is configured.
     */
    public static final int MAX_WAIT_TIME_IN_REQUEST_QUEUE_SEC = 10000;
    public static final int MAX_REQUEST_QUEUE_SIZE = 1000;
    public static final int MAX_JETTY_THREADS = 20;
    public static final int MIN_JETTY_THREADS = 15;
    public static final int MAX_JETTY_THREAD_IDLE_TIMEOUT = 60000;
    
    private Constants() {
        // Utility class
    }
}
