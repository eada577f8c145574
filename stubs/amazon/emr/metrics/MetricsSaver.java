// Stand-in for the metrics agent library's MetricsSaver (amazon.emr.metrics), which no registry
// serves. The real one hands values to the local metrics agent; with no agent here, each value is
// written to the debug log. It never throws, since its callers do not catch.
package amazon.emr.metrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsSaver {
    private static final Logger logger = LoggerFactory.getLogger(MetricsSaver.class);

    public static void addValue(String name, long value) {
        logger.debug("metric {} = {}", name, value);
    }

    public static void addValueWithError(String name, long value, Exception error) {
        logger.debug("metric {} = {} with error {}", name, value, String.valueOf(error));
    }

    public static void addError(String name, String detail) {
        logger.debug("metric error {}: {}", name, detail);
    }
}
