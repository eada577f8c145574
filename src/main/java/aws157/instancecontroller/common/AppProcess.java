package aws157.instancecontroller.common;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.util.LockFile;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of a long-running process. run() configures logging, installs the uncaught-exception
 * handler, takes the process lock file, calls start(), then keeps the main thread, and with it the
 * lock, alive until it is interrupted.
 */
public abstract class AppProcess {
    private static final Logger log = LoggerFactory.getLogger(AppProcess.class);

    private final String name;
    private final ApplicationProperties properties;
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    protected AppProcess(String name, ApplicationProperties properties,
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.name = name;
        this.properties = properties;
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    /**
     * Starts the work of the process and returns; it runs with the process lock held.
     */
    protected abstract void start();

    /**
     * Fails without calling start() when another holder has the lock file named by
     * process.lock.file.
     */
    public void run() throws IOException, InterruptedException {
        // Logging comes first so the lock and start-up can log. Without a log4j file, logs go to
        // the console.
        String log4jConfigFile = properties.getLog4JConfigFile();
        if (log4jConfigFile != null && new File(log4jConfigFile).exists()) {
            PropertyConfigurator.configure(log4jConfigFile);
        } else {
            BasicConfigurator.configure();
        }
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

        try (LockFile lockFile = new LockFile(new File(properties.getLockFile()))) {
            log.info("Starting {}", name);
            start();
            try {
                // The work runs on daemon threads, so this loop keeps the process alive. Only an
                // interrupt ends it, and then the lock file is released.
                while (true) {
                    Thread.sleep(100000);
                }
            } catch (InterruptedException e) {
                log.info("{} is interrupted and shut down.", name, e);
            }
        }
    }
}
