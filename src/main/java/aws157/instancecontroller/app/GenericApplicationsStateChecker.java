/*
 * Waits for the applications named in the state store's current applications attempt to start,
 * polling a matching subset of per-application checkers until all report running or a deadline
 * passes. isRunning asks the inner fetcher, which retries the state store read, for the attempt.
 * It collects the app names of the attempt's server and client components, keeps only the checkers
 * whose app name is among them, then sleeps and rechecks, dropping each checker once it reports
 * running. Any failure other than interruption is logged and the whole lookup restarts until the
 * deadline, after which ApplicationsTimeoutException is thrown.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.Component;
import aws157.instancecontroller.statestore.StateStore;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.zookeeper.KeeperException;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.joda.time.format.PeriodFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericApplicationsStateChecker implements ApplicationsStateChecker {

    private static Logger log = LoggerFactory.getLogger(GenericApplicationsStateChecker.class);

    /**
     * Defaults used by the two-argument constructor: a check every 5 seconds for up to 10 minutes,
     * so roughly 120 polls at most.
     */
    private static final Duration START_POLL_PERIOD = Seconds.seconds(5).toStandardDuration();
    private static final Duration START_WAIT_PERIOD = Minutes.minutes(10).toStandardDuration();
    /**
     * The state store read is tried at most 5 times with a fixed 1000 ms wait between tries, so
     * about 4 seconds of waiting before the fetcher gives up.
     */
    private static final long STATESTORE_CALLER_MAX_SLEEP_MS = 1000;
    private static final int STATESTORE_CALLER_MAX_ATTEMPTS = 5;

    private final Context context;
    private final List<ApplicationStateChecker> applicationStateCheckers;
    private final StateStore stateStore;
    private final ApplicationsAttemptFetcher applicationsAttemptFetcher;
    private final Duration startPollPeriod;
    private final Duration startWaitPeriod;

    public GenericApplicationsStateChecker(Context context,
                                           List<ApplicationStateChecker> applicationStateCheckers,
                                           Duration startPollPeriod,
                                           Duration startWaitPeriod) {

        this.context = context;
        this.applicationStateCheckers = applicationStateCheckers;
        this.startPollPeriod = startPollPeriod;
        this.startWaitPeriod = startWaitPeriod;

        this.stateStore = context.getStateStore();
        // The fetcher is an inner class that reads the outer stateStore field each time it is
        // called, not when it is built.
        this.applicationsAttemptFetcher = new ApplicationsAttemptFetcher(STATESTORE_CALLER_MAX_SLEEP_MS, STATESTORE_CALLER_MAX_ATTEMPTS);
    }

    public GenericApplicationsStateChecker(Context context,
                                           List<ApplicationStateChecker> applicationStateCheckers) {

        this(context, applicationStateCheckers, START_POLL_PERIOD, START_WAIT_PERIOD);
    }

    /**
     * Get set of application names from ApplicationsAttempt with relevant attempt.
     * @return the set of application names
     */
    Set<String> getApplicationNamesFromApplicationsAttempt() {
        // May throw RuntimeException once the fetcher's retries are exhausted; isRunning catches
        // that and restarts its loop.
        ApplicationsAttempt applicationsAttempt = applicationsAttemptFetcher.getApplicationsAttempt();

        if (applicationsAttempt == null || applicationsAttempt.getApplications() == null) {
            log.warn("Applications are empty");
            // Null signals that there is no attempt; getApplicationCheckers treats it like an
            // empty set, and isRunning then reports success.
            return null;
        }
        else {
            // A set, so an app with several components, for example a server and a client
            // component of the same app, is counted once.
            Set<String> appNames = Sets.newHashSet();
            Applications applications = applicationsAttempt.getApplications();
            if (applications.getServerComponents() != null) {
                for (Component component : applications.getServerComponents()) {
                    appNames.add(component.getAppName());
                }
            }
            if (applications.getClientComponents() != null) {
                for (Component component : applications.getClientComponents()) {
                    appNames.add(component.getAppName());
                }
            }

            return appNames;
        }
    }

    /**
     * Get the set of relevant ApplicationCheckers according to appNames
     * @param appNames
     * @return Relevant ApplicationCheckers
     */
    List<ApplicationStateChecker> getApplicationCheckers(Set<String> appNames, List<ApplicationStateChecker> alllCheckers) {

        // Returning null here makes isRunning return true at once, so having no named apps or no
        // checkers counts as started.
        if (appNames == null || appNames.isEmpty() || alllCheckers == null || alllCheckers.isEmpty()) {
            log.warn("No checkers available");
            return null;
        }

        List<ApplicationStateChecker> checkers = Lists.newArrayList();

        for (ApplicationStateChecker checker : alllCheckers) {
            // Checkers for apps not in the current attempt are never polled.
            if (appNames.contains(checker.getAppName())) {
                checkers.add(checker);
                log.debug("Added checker for {}", checker.getAppName());
            }
        }

        return checkers;
    }

    /**
     * Retryable ApplicationsAttempt fetcher.
     */
    class ApplicationsAttemptFetcher {
        Retryer<ApplicationsAttempt> retryer;

        public ApplicationsAttemptFetcher(long fixedSleepMs, int maxAttempts) {
            // Retries happen only for the listed exception types, and a null attempt is returned
            // as is. If all maxAttempts calls fail, call throws RetryException, while an exception
            // outside these types surfaces as ExecutionException.
            retryer = RetryerBuilder
                    .<ApplicationsAttempt>newBuilder()
                    .retryIfExceptionOfType(KeeperException.class)
                    .retryIfExceptionOfType(IOException.class)
                    .retryIfExceptionOfType(TimeoutException.class)
                    .retryIfRuntimeException()
                    .withWaitStrategy(WaitStrategies.fixedWait(fixedSleepMs, TimeUnit.MILLISECONDS))
                    .withStopStrategy(StopStrategies.stopAfterAttempt(maxAttempts))
                    .build();
        }

        public ApplicationsAttempt getApplicationsAttempt() {
            try {
                return retryer.call(new Callable<ApplicationsAttempt>() {
                    @Override
                    public ApplicationsAttempt call() throws Exception {
                        return stateStore.getApplicationsAttempt();
                    }
                });

            } catch (ExecutionException | RetryException e) {
                log.error("Exception caught while accessing state store.", e);
                // Both failures are rethrown unchecked, wrapping the original cause.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the ApplicationCheckers until they return true or exceed the timeout
     */
    @Override
    public boolean isRunning() throws ApplicationsTimeoutException, InterruptedException
    {
        log.info("Waiting up to {} for Applications to start",
                 PeriodFormat.getDefault().print(this.startWaitPeriod.toPeriod()));
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The deadline is fixed once per call, and the inner and outer loops both compare against
        // it; the stopwatch only times the success log.
        DateTime start = new DateTime();
        DateTime giveUpDateTime = start.plus(this.startWaitPeriod);
        boolean running = false;

        // Each pass rebuilds the pending list from a fresh state store read, so after a failure
        // all matching checkers are checked again.
        while (!running && DateTime.now().isBefore(giveUpDateTime)) {
            try {
                Set<String> appNames = getApplicationNamesFromApplicationsAttempt();
                List<ApplicationStateChecker> pendingCheckers = getApplicationCheckers(appNames, applicationStateCheckers);

                if (pendingCheckers == null || pendingCheckers.isEmpty()) {
                    return true;
                }

                while (pendingCheckers != null && !pendingCheckers.isEmpty() && DateTime.now().isBefore(giveUpDateTime)) {

                    log.info("Applications not started, sleeping for {}", PeriodFormat.getDefault().print(this.startPollPeriod.toPeriod()));
                    // The sleep comes before each round of checks, so even apps already running
                    // are reported no sooner than one poll period in. A round can also finish past
                    // the deadline by up to one poll period plus the time the checks take.
                    Thread.sleep(this.startPollPeriod.getMillis());

                    Iterator<ApplicationStateChecker> iterator = pendingCheckers.iterator();
                    while (iterator.hasNext()) {
                        ApplicationStateChecker checker = iterator.next();
                        log.info("Checking Application: {}", checker.getAppName());
                        // Example: with checkers for apps A and B, if A reports running in the
                        // second round it is removed and only B is polled afterwards.
                        if (checker.isRunning()) {
                            log.info("Application {} are running now", checker.getAppName());
                            iterator.remove();
                        }
                    }
                }

                // Still false when the inner loop stopped at the deadline with checkers pending,
                // which also ends the outer loop.
                running = pendingCheckers.isEmpty();
            }
            catch (InterruptedException e) {
                // Interruption is passed on rather than retried, so the caller can stop the wait.
                throw e;
            }
            catch (Exception e) {
                // Other failures, including a checker throwing or the fetcher giving up, are only
                // logged, and the outer loop then tries again until the deadline.
                log.info("Failed in checking application state", e);
            }
        }

        // Reached only when the deadline passed with checkers still pending or with every pass
        // failing.
        if (!running) {
            throw new ApplicationsTimeoutException(
                    "Applications failed to start after waiting " + this.startWaitPeriod,
                    this.startWaitPeriod);
        }

        log.info("Applications started in {} seconds", stopwatch.elapsed(TimeUnit.SECONDS));
        return true;
    }
}
