/*
 * Reads host resource figures on Linux: disk partitions through the default NIO FileSystem, memory
 * and swap from /proc/meminfo, and processor count and clock speed from /proc/cpuinfo. Each public
 * getter fills a plain data holder whose toString renders its fields for logging. The memory and
 * CPU getters pass a protected static path field to an overload that takes the path, so
 * reassigning the field or calling the overload reads another file in the same format. The getters
 * share no other state and can be called in any order.
 */
package aws157.instancecontroller.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static class for need some specific resources related to Linux systems
 */
public class LinuxResourceChecker {
    private static Set<String> VALID_FS_TYPES = Sets.newHashSet("ext3", "ext4", "xfs");

    /**
     * Basic disk information returned
     */
    public static class DiskInfo {
        public String name;
        public long totalInBytes;
        public long unallocatedInBytes;
        public String type;
        public String mount;

        @Override
        public String toString() {
            return "{" +
                    "name: " + name +
                    ", totalInBytes: " + totalInBytes +
                    ", unallocatedInBytes: " + unallocatedInBytes +
                    ", type: " + type +
                    ", mount: " + mount +
                    '}';
        }
    }

    /**
     * @return DiskInfo of all good partitions
     * @throws IOException if anything goes wrong
     */
    public static List<DiskInfo> getDiskInfo() throws IOException {
        FileSystem fileSystem = FileSystems.getDefault();
        List<DiskInfo> list = Lists.newArrayList();
        for (FileStore store : fileSystem.getFileStores()) {
            // Membership is tested on the lower-cased type, so "XFS" also matches, while the
            // stored type keeps its original case; stores of any other type, such as proc or
            // tmpfs, are left out.
            if (VALID_FS_TYPES.contains(store.type().toLowerCase())) {
                DiskInfo info = new DiskInfo();
                info.name = store.name();
                info.type = store.type();
                info.totalInBytes = store.getTotalSpace();
                info.unallocatedInBytes = store.getUnallocatedSpace();
                info.mount = getMountPoint(store);
                list.add(info);
            }
        }
        return list;
    }

    // Javadoc 1.8 FileStore.toString:
    // * The string representation is
    // * the <em>Mount Point</em> of the file store (as returned by {@link
    // * Path#toString()}), optionally followed by square brackets containing the
    // * file store <em>type</em>. It is implementation specific if the string
    // * representation includes other information.
    protected static String getMountPoint(FileStore store) {
        // Keeps the text before the first whitespace, e.g. a string beginning "/data " yields
        // "/data", relying on toString starting with the mount point as quoted above.
        return store.toString().split("\\s+")[0];
    }

    /**
     * Basic memory/swap information
     */
    public static class MemInfo {
        public long memTotalInKBs;
        public long memFreeInKBs;
        public long swapTotalInKBs;
        public long swapFreeInKBs;
        public long inactiveSizeInKBs;

        @Override
        public String toString() {
            return "{" +
                    "memTotalInKBs: " + memTotalInKBs +
                    ", memFreeInKBs: " + memFreeInKBs +
                    ", swapTotalInKBs: " + swapTotalInKBs +
                    ", swapFreeInKBs: " + swapFreeInKBs +
                    ", inactiveSizeInKBs: " + inactiveSizeInKBs +
                    '}';
        }
    }

    private static final String PROCFS_MEMFILE = "/proc/meminfo";
    /**
     * Matches lines such as "MemTotal:       16314764 kB", with group 1 the key and group 2 the
     * number. The key may hold only letters, so lines like "Inactive(anon):" do not match, and
     * exactly one space or tab must precede "kB".
     */
    private static final Pattern PROCFS_MEMFILE_FORMAT = Pattern.compile("^([a-zA-Z]*):[ \t]*([0-9]*)[ \t]kB");

    // We need the values for:
    // MemTotal:, MemFree:, SwapTotal:, SwapFree:, and Inactive:
    private static final String MEMTOTAL_STRING = "MemTotal";
    private static final String MEMFREE_STRING = "MemFree";
    private static final String INACTIVE_STRING = "Inactive";
    private static final String SWAPTOTAL_STRING = "SwapTotal";
    private static final String SWAPFREE_STRING = "SwapFree";

    /**
     * @return Basic memory/swap info including: MemTotal, MemFree, Inactive, SwapTotal, and SwapFree
     * @throws IOException if anything goes wrong
     */
    public static MemInfo getMemoryInfo() throws IOException {
        return getMemoryInfo(procFsMemFile);
    }

    /**
     * Reassignable from subclasses or the same package to point getMemoryInfo() at another file.
     */
    protected static String procFsMemFile = PROCFS_MEMFILE;

    /*
     * Read /proc/meminfo, parse and compute memory information.
     */
    protected static MemInfo getMemoryInfo(String path) throws IOException {
        // Any field whose key never appears in the file stays 0.
        MemInfo info = new MemInfo();
        String line;
        try (InputStreamReader fReader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
             BufferedReader in = new BufferedReader(fReader)) {

            line = in.readLine();
            while (line != null) {
                Matcher mat = PROCFS_MEMFILE_FORMAT.matcher(line);

                // Keys other than the five listed are ignored; if a key repeats, its last matching
                // line wins.
                if (mat.find()) {
                    if (mat.group(1).equals(MEMTOTAL_STRING)) {
                        info.memTotalInKBs = Long.parseLong(mat.group(2));
                    } else if (mat.group(1).equals(SWAPTOTAL_STRING)) {
                        info.swapTotalInKBs = Long.parseLong(mat.group(2));
                    } else if (mat.group(1).equals(MEMFREE_STRING)) {
                        info.memFreeInKBs = Long.parseLong(mat.group(2));
                    } else if (mat.group(1).equals(SWAPFREE_STRING)) {
                        info.swapFreeInKBs = Long.parseLong(mat.group(2));
                    } else if (mat.group(1).equals(INACTIVE_STRING)) {
                        info.inactiveSizeInKBs = Long.parseLong(mat.group(2));
                    }
                }
                line = in.readLine();
            }
        }
        return info;
    }

    /**
     * Basic CPU information.
     */
    public static class CpuInfo {
        public int numProcessors;
        public long frequencyInMHZ;

        @Override
        public String toString() {
            return "{" +
                    "numProcessors: " + numProcessors +
                    ", frequencyInMHZ: " + frequencyInMHZ +
                    '}';
        }
    }

    private static final String PROCFS_CPUINFO = "/proc/cpuinfo";
    /**
     * Counts one processor per line starting with "processor", whitespace and a colon; the class
     * [\s+] accepts whitespace or '+' characters.
     */
    private static final Pattern PROCESSOR_FORMAT =
            Pattern.compile("^processor\\s+:[\\s+]*([0-9]*)");
    private static final Pattern FREQUENCY_FORMAT =
            Pattern.compile("^cpu MHz\\s+:[\\s+]*([0-9.]*)");

    /**
     * @return basic CPU information
     * @throws IOException if anything goes wrong
     */
    public static CpuInfo getCpuInfo() throws IOException {
        return getCpuInfo(procFsCpuFile);
    }

    protected static String procFsCpuFile = PROCFS_CPUINFO;

    protected static CpuInfo getCpuInfo(String path) throws IOException {
        CpuInfo info = new CpuInfo();
        String line;
        try (InputStreamReader fReader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
             BufferedReader in = new BufferedReader(fReader)) {
            // A file with no processor lines reports zero processors.
            info.numProcessors = 0;
            line = in.readLine();
            while (line != null) {
                Matcher mat = PROCESSOR_FORMAT.matcher(line);

                if (mat.find()) {
                    ++info.numProcessors;
                }

                mat = FREQUENCY_FORMAT.matcher(line);
                if (mat.find()) {
                    // Only the integer part is kept, and each match overwrites the previous one,
                    // so the last "cpu MHz" line decides; e.g. "cpu MHz : 2299.998" gives 2299. A
                    // file without such a line leaves 0.
                    info.frequencyInMHZ = (long) Double.parseDouble(mat.group(1));
                }

                line = in.readLine();
            }
        }

        return info;
    }

    public static long bytesToMBs(long bytes) {
        // Integer division by 1048576 (1024 × 1024) truncates, e.g. 5,000,000 bytes gives 4.
        return bytes / (long) 1048576;
    }
}
