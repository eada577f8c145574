/*
 * Runs the scripts placed in a public shutdown-actions directory once shutdown is requested. A
 * background thread idles in 30-second sleeps until initiateShutdown() sets the flag and
 * interrupts it. It then copies each script into its own working directory and runs the scripts on
 * a pool of up to 20 threads, waiting up to 60 seconds for them. Each script gets its own stdout,
 * stderr and controller log files. stop() ends the thread without running any script.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.Stoppable;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Seconds;

public class ShutdownActionRunner implements Stoppable {
    private static Log log = LogFactory.getLog(ShutdownActionRunner.class);

    /**
     * Scripts are read from the public directory, copied and run in the working directory, and
     * logged in the logging directory; each script gets a subdirectory named after its file name.
     */
    File shutdownActionDirectory = 
            new File("/mnt/var/lib/instance-controller/public/shutdown-actions/");
    File shutdownActionWorkingDirectory =
    		new File("/emr/instance-controller/lib/shutdown-actions/");
    File shutdownActionLoggingDirectory =
    		new File("/emr/instance-controller/log/shutdown-actions/");

    private static final Duration SLEEP_TIME = Seconds.seconds(30).toStandardDuration();
    private static final Duration TIMEOUT = Seconds.seconds(60).toStandardDuration();
    private static final int MAX_THREADS = 20;

    /**
     * Creates the public directory up front so scripts can be placed there before shutdown.
     */
    public ShutdownActionRunner() {
        shutdownActionDirectory.mkdirs();
    }

    /**
     * shutdown ends the idle loop. stopping, set only by stop(), makes the thread exit without
     * running actions.
     */
    volatile boolean shutdown = false;
    volatile boolean stopping = false;
    Thread thread = new Thread("ShutdownActionRunner") {
        @Override
        public void run() {
            doRun();
        }
    };

    /**
     * Sleeps only to pass time; the real wake-up is the interrupt from initiateShutdown() or
     * stop().
     */
    private void doRun() {
        while (!shutdown) {
            try {
                Thread.sleep(SLEEP_TIME.getMillis());
            } catch (InterruptedException e) {
            }
        }

        if (!stopping) {
            try {
                runShutdownActions();
            } catch (Exception e) {
                log.error("Error received while running shutdown actions", e);
            }
        }
    }

    /**
     * A new pool is created on every call. A null listing, for example when the directory is
     * missing, or an empty one skips submitting and waiting.
     */
    void runShutdownActions() {
        ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);
        File[] shutdownActions = shutdownActionDirectory.listFiles();
        if (shutdownActions != null && shutdownActions.length > 0) {
            // File ordering sorts by path name, which sets only the order of submission. With 20
            // threads, actions still run concurrently, so one action cannot rely on another having
            // finished.
            Arrays.sort(shutdownActions);
            for (final File shutdownAction : shutdownActions) {
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            runShutdownAction(shutdownAction);
                        } catch (Exception e) {
                            log.error("Error running shutdown action '" +
                                    shutdownAction.getName() + "'", e);
                        }
                    }
                });
            }

            executor.shutdown();
            try {
                // The wait is capped at TIMEOUT; shutdownNow is issued only when this waiting
                // thread is interrupted.
                executor.awaitTermination(TIMEOUT.getMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                log.info("Interrupted while waiting for shutdown actions to complete. Killing now.");
                executor.shutdownNow();
            }
        }
    }

    /**
     * A non-zero exit code or an exec failure is logged to the controller file and thrown as
     * RuntimeException, which the pool task in runShutdownActions catches and logs.
     */
    void runShutdownAction(File action) throws IOException {
        String actionName = action.getName();
        File workingDir = new File(shutdownActionWorkingDirectory, actionName);
        workingDir.mkdirs();
        File loggingDir = new File(shutdownActionLoggingDirectory, actionName);
        loggingDir.mkdirs();

        File stdout = new File(loggingDir, "stdout");
        File stderr = new File(loggingDir, "stderr");
        File controller = new File(loggingDir, "controller");

        PrintWriter printWriter = null;
        try {
        	printWriter = new PrintWriter(Files.newWriter(controller, Charsets.UTF_8));
        	// The anonymous StatusLogger can only capture an effectively final variable, and
        	// printWriter is reassigned after being set to null, so a final copy is needed.
        	final PrintWriter finalPrintWriter = printWriter;

        	File actionInWorkingDir = new File(workingDir, actionName);
        	// The script runs from its copy, which is marked executable, so the file in the public
        	// directory does not need the execute bit.
        	FileUtils.copyFile(action, actionInWorkingDir);
        	actionInWorkingDir.setExecutable(true);

        	int ret = 0;

        	try {
        		ProcessRunner.ExecParams p = new ProcessRunner.ExecParams(Lists.newArrayList(actionInWorkingDir.getAbsolutePath()));

        		p.stdoutFile = stdout;
        		p.stderrFile = stderr;
        		p.workingDirectory = workingDir;
        		p.statusLogger = new ProcessRunner.StatusLogger() {
        			public void logInfo(String s) {
        				info(finalPrintWriter, actionName, s);
        			}
        		};
        		// Status lines from ProcessRunner reach the controller file through statusLogger;
        		// 20 is passed as the running-status interval in seconds.
        		p.runningStatusLogUpdateSec = 20;

        		ret = ProcessRunner.exec(p);
        	} catch (Exception e) {
        		error(printWriter, actionName, "Execution failed with exception", e);
        		throw new RuntimeException(e);
        	}

        	if (ret != 0) {
            	error(printWriter, actionName, "Execution failed with code '" + ret + "'");
            	throw new RuntimeException("Execution failed with code '" + ret + "'");
        	}

        	info(printWriter, actionName, "Excecution succeeded");
        } finally {
        	// printWriter stays null if opening the controller file failed, so this check avoids a
        	// NullPointerException while still closing the writer on every other path.
        	if (printWriter != null) {
        		printWriter.close();
        	}
        }
    }

    /**
     * Each line is "<timestamp> LEVEL message". Flushing after every line keeps the controller
     * file current even if the process ends abruptly.
     */
    private static void info(PrintWriter w, String name, String message) {
    	w.println(Joiner.on(" ").join(new DateTime(), "INFO", message));
    	w.flush();
    	log.info("Script " + name + " - " + message);
	}

    private static void error(PrintWriter w, String name, String message) {
    	w.println(Joiner.on(" ").join(new DateTime(), "ERROR", message));
    	w.flush();
    	log.error("Script " + name + " - " + message);
	}

    /**
     * Writes the stack trace into the controller file under the error line before flushing, and
     * also passes the exception to the shared log.
     */
    private static void error(PrintWriter w, String name, String message, Exception e) {
    	w.println(Joiner.on(" ").join(new DateTime(), "ERROR", message));
    	e.printStackTrace(w);
    	w.flush();
		log.error("Script " + name + " - " + message, e);
	}

	public void start() {
        thread.start();
    }

    /**
     * Setting stopping as well as shutdown makes doRun skip runShutdownActions, so a normal stop
     * runs no scripts.
     */
    @Override
    public void stop(boolean join) throws InterruptedException {
        shutdown = true;
        stopping = true;
        thread.interrupt();
        if (join) {
            thread.join();
        }
    }

    /**
     * Synchronized, and a no-op once shutdown is already set, so repeated calls, or calls after
     * stop(), do not interrupt the thread again.
     */
    public synchronized void initiateShutdown() {
        log.info("initiateShutdown called on ShutdownActionRunner");
        if (!shutdown) {
            shutdown = true;
            thread.interrupt();
        }
    }
}
