/*
 * Mutable record of one log's upload: compression ratio, size and timings, plus outcome maps for
 * successful, failed and ignored uploads.
 */
package aws157.logpusher;

import java.util.HashMap;
import java.util.Map;

public class LogUploadResult {
	public String logPath;
    public double compressionRatio;
    public long uploadSize;
    public long timeSpentInPreparation;
    public long timeSpentInDbQuery;
    public Map<String, Long> successfulUploads = new HashMap<>();
    public Map<String, Throwable> failedUploads = new HashMap<>();
    public Map<String, String> ignoredUploads = new HashMap<>();
}
