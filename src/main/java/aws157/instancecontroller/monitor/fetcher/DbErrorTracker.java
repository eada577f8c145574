/*
 * Counts consecutive critical database errors and decides from them whether the process should
 * exit. The base tracker walks each reported exception's cause chain and counts a match. This
 * subclass also treats failed-batch updates as critical, and logs once the streak passes ten.
 * evaluateShutdown exits the JVM only when the streak is both long enough and old enough. Only the
 * tracker named "GetStatusActivity" publishes count and duration metrics to the shared profile.
 */
package aws157.instancecontroller.monitor.fetcher;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.monitor.MetricsContext;

import static aws157.instancecontroller.monitor.MetricFactory.createMetric;

import java.sql.BatchUpdateException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.exception.GenericJDBCException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbErrorTracker extends ErrorTracker{
    
    private static Logger log = LoggerFactory.getLogger(DbErrorTracker.class);

    /**
     * Both this count and MIN_ERROR_DURATION_SEC_TO_RESTART must be reached before shouldShutdown
     * returns true.
     */
    public static final int NUM_CONSECUTIVE_EXCEPTIONS_TO_RESTART = 20;
    public static int MIN_ERROR_DURATION_SEC_TO_RESTART = 5 * 60;//5 minutes
    private String name;
    
    public static class DbErrorException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public DbErrorException(String msg) {
            super(msg);
        }
    }
    

    public DbErrorTracker(){
        this("DefaultDbErrorTracker", null);
    }

    public DbErrorTracker(String name) {
        this(name, null);
    }

    public DbErrorTracker(MetricsContext metricsContext){
	this("DefaultDbErrorTracker", metricsContext);
    }

    /**
     * Registers the two exception types that the inherited cause-chain check treats as critical,
     * including subclasses, because matching uses isInstance.
     */
    public DbErrorTracker(String name, MetricsContext metricsContext) {
        super(metricsContext);
        this.name = name;
        registerCriticalError(DbErrorException.class);
        registerCriticalError(GenericJDBCException.class);
    }
    
    /**
     * Adds one case to the registered types: a BatchUpdateException whose message contains "failed
     * batch". A null message never matches.
     */
    @Override
    public boolean isCritical(Throwable e) {
        return super.isCritical(e)
                || (e instanceof BatchUpdateException && e.getMessage() != null
                    && e.getMessage().contains("failed batch"));
    }

    @Override
    public void reportError(Throwable e) { 
        super.reportError(e);
        int criticalErrorCount = criticalErrorCounter.get();
        // Logs only after the streak exceeds ten, so short bursts of errors produce no log output.
        if (criticalErrorCount > 10){
            log.info("{} criticalErrorCounter {} duration:{} sec", new Object[]{name, criticalErrorCount, getErrorDurationSec()});
        }       
    }

    @Override
    public void reportSuccess() {
        super.reportSuccess();
        // The counter is read after the base reset, so this normally reads zero, and the log line
        // fires only if an error is reported on another thread in between.
        int count = criticalErrorCounter.get();
        if (count > 10){
            log.info("{} reset criticalErrorCounter from {} to 0", name, count);
        }
    }

    /**
     * Both thresholds must hold. For example, 25 errors within 4 minutes give 240 seconds, which
     * is below 300, so this stays false. 20 errors spread over 6 minutes make it true.
     */
    public boolean shouldShutdown(){
        return criticalErrorCounter.get() >= NUM_CONSECUTIVE_EXCEPTIONS_TO_RESTART
            && getErrorDurationSec() >= MIN_ERROR_DURATION_SEC_TO_RESTART;
    }

    public void evaluateShutdown(){
        if (shouldShutdown()) {
            log.info("Shutting down instance controller due to {} consecutive errors", criticalErrorCounter.get());
            try {
                // The one-second pause comes before System.exit(1), which ends the whole JVM.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            System.exit(1);
        }
    }

    @Override
    public List<MonitorMetric> postMetrics() {
	List<MonitorMetric> metrics = new ArrayList<MonitorMetric>();
	// Trackers with any other name return an empty list and leave the profile untouched.
	if (name.equals("GetStatusActivity")){

	    MonitorMetric countMetric = createMetric("DBERR-Count", criticalErrorCounter.get(), "Count");
	    metrics.add(countMetric);
	    metricsContext.getInstanceMetricProfile().getDbErrorInfo().setCount(countMetric);

	    MonitorMetric durationMetric = createMetric("DBERR-Duration", getErrorDurationSec(), "Seconds");
	    metrics.add(durationMetric);
	    metricsContext.getInstanceMetricProfile().getDbErrorInfo().setDuration(durationMetric);
	}	
	return metrics;
    }
}
