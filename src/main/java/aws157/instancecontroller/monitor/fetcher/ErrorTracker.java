/*
 * Counts consecutive critical errors and keeps the time of the first one, so that subclasses can
 * report both a streak count and its duration. Subclasses register exception types. reportError
 * bumps the counter when any of the first eight throwables in the cause chain is critical.
 * reportSuccess clears the streak. Both call postMetrics so that published values follow each
 * change.
 */
package aws157.instancecontroller.monitor.fetcher;

import aws157.instancecontroller.monitor.MetricsContext;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ErrorTracker extends MetricReporter{

    private static Logger log = LoggerFactory.getLogger(ErrorTracker.class);
    protected AtomicInteger criticalErrorCounter = new AtomicInteger(); 
    /**
     * Zero means no streak is in progress. getErrorDurationSec returns 0 in that case.
     */
    private long firstCriticalErrorTime = 0L;
    private Set<Class> registedExceptions = new HashSet<>();
    
    public ErrorTracker() {
	this(null);
    }

    public ErrorTracker(MetricsContext metricsContext) {
	super(metricsContext);
    }

    public void registerCriticalError(Class exception) {
        registedExceptions.add(exception);
    }

    public boolean isCritical(Throwable e) {
        for (Class c : registedExceptions) {
            if (c.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    public void reportError(Throwable e) {
        int depth = 0;
        Throwable t = e;
        // Checks at most eight throwables, at depths 0 to 7. The counter rises by at most one per
        // call, even when several causes match.
        while (depth < 8) {
            if (isCritical(t)) {
                int v = criticalErrorCounter.incrementAndGet();
                // The timestamp is set only on the first error of a streak, so the duration
                // measures the whole streak.
                if (v == 1) {
                    firstCriticalErrorTime = System.currentTimeMillis();
                }
                break;
            }

            if (t.getCause() == null) {
                break;
            }
            depth++;
            t = t.getCause();
        }
	
	postMetrics();
    }

    public void reportSuccess() {
        // A success with no active streak skips the reset and does not publish metrics.
        if (criticalErrorCounter.get() != 0) {       
            criticalErrorCounter.set(0);
            firstCriticalErrorTime = 0L;
	
	    postMetrics();
        }
    }

    public int getErrorDurationSec(){
        if (firstCriticalErrorTime == 0l){
            return 0;
        }else{
            // Truncates to whole seconds. For example, 90,500 ms after the first error this
            // returns 90.
            return (int)((System.currentTimeMillis() - firstCriticalErrorTime) / 1000);
        }
    }



}
