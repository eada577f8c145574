// Stand-in for the metrics agent library's MetricsReader (amazon.emr.metrics), which no registry
// serves: reads the metrics configuration record from its file.
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MetricsReader {

    /**
     * Returns null when the file does not exist; an unreadable or malformed file throws.
     */
    public static MetricProtos.EmrMetricsConfigRecord readMetricsConfigFile(String path)
            throws IOException {
        Path file = Paths.get(path);
        if (!Files.exists(file)) {
            return null;
        }
        return MetricProtos.EmrMetricsConfigRecord.parseFrom(Files.readAllBytes(file));
    }
}
