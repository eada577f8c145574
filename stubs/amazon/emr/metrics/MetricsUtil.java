// Stand-in for the metrics agent library's MetricsUtil (amazon.emr.metrics), which no registry
// serves: writes the metrics configuration record and closes the cached Hadoop file systems.
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.hadoop.fs.FileSystem;

public class MetricsUtil {

    /**
     * Writes the record beside the target and renames it into place, so a reader in another
     * process never sees half a record. Missing parent directories are created.
     */
    public static void writeConfigToFile(MetricProtos.EmrMetricsConfigRecord record, String path)
            throws IOException {
        Path file = Paths.get(path).toAbsolutePath();
        Files.createDirectories(file.getParent());
        Path tmp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        Files.write(tmp, record.toByteArray());
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Closes every FileSystem in Hadoop's cache, so the next FileSystem.get reads the
     * configuration anew.
     */
    public static void closeCachedHadoopFileSystems() throws IOException {
        FileSystem.closeAll();
    }
}
