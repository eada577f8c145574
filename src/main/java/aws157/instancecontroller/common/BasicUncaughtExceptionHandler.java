package aws157.instancecontroller.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An uncaught throwable on any thread ends the whole JVM with status -1. The error also goes to
 * stderr so it shows up even if logging never got configured.
 */
public class BasicUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(BasicUncaughtExceptionHandler.class);

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        System.err.println("Thread failed " + t.getName());
        e.printStackTrace();
        log.error("Thread '" + t.getName() + "' failed with error", e);
        System.exit(-1);
    }
}
