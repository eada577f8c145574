package aws157.instancecontroller.util;

/**
 * Formats data sizes for logs.
 */
public class SizeUtil {

    private static final long KB = 1024L;
    private static final long MB = KB * 1024L;

    private SizeUtil() {
    }

    /**
     * Size of the data in bytes, KB or MB: 500 bytes give "500 B", 2048 bytes "2.0 KB" and
     * 3 MiB "3.0 MB". Null data gives "null".
     */
    public static String toReadableSize(byte[] data) {
        if (data == null) {
            return "null";
        }
        long size = data.length;
        if (size < KB) {
            return size + " B";
        }
        if (size < MB) {
            return String.format("%.1f KB", (double) size / KB);
        }
        return String.format("%.1f MB", (double) size / MB);
    }
}
