/*
 * Builds the list of disks expected to be mounted from lsblk, fills in size and mount point from
 * df, and checks how many are actually mounted. Only devices in a fixed set count, together with
 * their /dev/mapper names. Devices that are themselves LUKS containers are left out. The
 * constructor sorts the detected disks into a set of mount paths and a set of unmounted disks. The
 * check then removes /mnt directories that are not mount points and passes when at least 90% of
 * expected disks are mounted. checkEmrDiskMounts throws when the check fails, and
 * checkEmrDiskMountsNoThrow only logs.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.encryptor.EncryptionCommandExecutor;
import aws157.instancecontroller.encryptor.EncryptionCommandExecutorImpl;
import aws157.instancecontroller.util.ProcessRunner;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeChecks and disk mounts Utility functions.
 * Use df to get the list of disks presently mounted.
 * Only the hard coded device names like /dev/xvda1 (and their encrypted counterparts) are considered.
 * The mount check tolerates up to 10% of the expected disks being unmounted.
 * Skip lsblk on Desktop.
 */
public class EmrDiskMounts {
    private static Logger logger = LoggerFactory.getLogger(EmrDiskMounts.class);

    /**
     * Declared before VALID_DEVICE_NAMES_ON_EMR_INSTANCE because the static initializer that
     * builds that set reads this one.
     */
    private static final Set<String> DEVICES_ON_EMR_INSTANCES = new HashSet<>(Arrays.asList(
        "/dev/xvda1",
        "/dev/xvda2",
        "/dev/xvdb1",
        "/dev/xvdb2",
        "/dev/xvdc",
        "/dev/xvdd",
        "/dev/xvde",
        "/dev/xvdf",
        "/dev/xvdg",
        "/dev/xvdh",
        "/dev/xvdi",
        "/dev/xvdj",
        "/dev/xvdk",
        "/dev/xvdl",
        "/dev/xvdm",
        "/dev/xvdn",
        "/dev/xvdo",
        "/dev/xvdp",
        "/dev/xvdq",
        "/dev/xvdr",
        "/dev/xvds",
        "/dev/xvdt",
        "/dev/xvdu",
        "/dev/xvdv",
        "/dev/xvdw",
        "/dev/xvdx",
        "/dev/xvdy",
        "/dev/xvdz"
    ));

    /**
     * Holds each listed device plus its mapper form, so "/dev/xvdb1" also admits
     * "/dev/mapper/xvdb1". The prefix is a compile-time constant, so its later declaration does
     * not affect this initializer.
     */
    private static final Set<String> VALID_DEVICE_NAMES_ON_EMR_INSTANCE = buildValidDiskNamesOnEmrInstance();

    public static final String LUKS_ENCRYPTED_DEVICE_PREFIX = "/dev/mapper/";
    private static final String CRYPTO_LUKS_FS_NAME = "crypto_LUKS";

    /**
     * When true, detectEmrDiskMounts calls lsblk even on a desktop host.
     */
    @VisibleForTesting
    static boolean isUnitTest = false; // to unit test specific functions

    /**
     * Sizes are in bytes, filled from df; an empty or null mount means the disk is not mounted.
     */
    public static class EmrDiskMount {
        public final String disk;
        public String mount;
        public long capacity;
        public long used;
        public long available;
        public String fsType;

        EmrDiskMount(String device) {
            disk = device;
            mount = "";
        }
    }

    /**
     * Keyed by device name, holding every device lsblk reported as mountable, whether mounted or
     * not.
     */
    private HashMap<String, EmrDiskMount> edms;
    /**
     * A set, so two disks on the same mount path count once toward the 90% check.
     */
    private Set<String> mounts = new HashSet<>(); // list of mounts found.
    private Set<String> diskNotMounted = new HashSet<>(); // disks which were expected to be mounted but are not
    private static EncryptionCommandExecutor encryptionCommandExecutor = new EncryptionCommandExecutorImpl();

    /**
     * Detection runs in the constructor, so the sets are fixed at creation time. A null mount from
     * lsblk counts as unmounted just like an empty one.
     */
    public EmrDiskMounts() {
        edms = detectEmrDiskMounts();
        for (Map.Entry<String, EmrDiskMount> dev : edms.entrySet()) {
            EmrDiskMount edm = dev.getValue();
            if (edm.mount == null || edm.mount.isEmpty()) {
                diskNotMounted.add(edm.disk);
            } else {
                mounts.add(edm.mount);
            }
        }
        prettyPrint();
    }

    private static Set<String> buildValidDiskNamesOnEmrInstance() {
        final Set<String> validDeviceNames = Sets.newHashSet();
        for (String deviceName : DEVICES_ON_EMR_INSTANCES) {
            validDeviceNames.add(deviceName);
            validDeviceNames.add(getEncryptedDeviceNameFor(deviceName));
        }
        return validDeviceNames;
    }

    private static String getEncryptedDeviceNameFor(String device) {
        return LUKS_ENCRYPTED_DEVICE_PREFIX + getDeviceName(device);
    }

    private static String getDeviceName(String device) {
        File devicePath = new File(device);
        return devicePath.getName();
    }

    public boolean isMount(String dir) {
        return mounts.contains(dir);
    }

    private boolean tryCheckEmrDeviceMounts() {
        // remove /mntN directories that are not device mount points
        final File dir = new File("/");
        File[] dirs = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // String.matches needs the whole name to match, so "mnt" and "mnt12" are kept and
                // "mnt_old" is not.
                return name.matches("mnt[0-9]*");
            }
        });
        for (File f : dirs) {
            // Desktop hosts never have directories removed; on an instance, any /mntN directory
            // that is not a current mount point is deleted with sudo rmdir.
            if (!isDesktop() && f.isDirectory() && !mounts.contains(f.getAbsolutePath())) {
                final String output = ProcessRunner.execSimpleCmd("sudo rmdir " + f.getAbsolutePath(), false, true);
                logger.info("Delete folder {} which is not device mount {}", f.getAbsolutePath(), output);
            }
        }
        
        if (mounts.size() < edms.size()) {
            logger.info("Disks Not Mounted : {}", Joiner.on(',').join(diskNotMounted));
        }
        // relax 90%
        return edms.size() == 0 || mounts.size() >= edms.size() * 0.9;
    }

    /**
     * Any exception from detection or checking is logged, and ok stays true, so only a check that
     * returns false throws.
     */
    public static void checkEmrDiskMounts() {
        boolean ok = true;
        EmrDiskMounts edm = null;
        try {
            // tryCheckEmrDeviceMounts can throw
            edm = new EmrDiskMounts();
            ok = edm.tryCheckEmrDeviceMounts();
        } catch (Exception ex) {
            logger.info("checkEmrDiskMounts error ", ex);
        }

        if (!ok && edm != null) {
            final String message = "Disks Not Mounted : " + Joiner.on(',').join(edm.diskNotMounted);
            throw new RuntimeException(message);
        }
    }

    /**
     * Runs the same detection and /mnt cleanup but ignores the result, so it is used for its
     * logging and cleanup alone.
     */
    public static void checkEmrDiskMountsNoThrow() {
        try {
            new EmrDiskMounts().tryCheckEmrDeviceMounts();
        } catch (Exception ex) {
            logger.info("checkEmrDeviceMounts error ", ex);
        }
    }

    private void prettyPrint() {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, EmrDiskMount> dev : edms.entrySet()) {
            final EmrDiskMount edm = dev.getValue();
            // A zero capacity reports 100% so there is no division by zero; used 250 of capacity
            // 1000 gives 25.
            final long usedPct = edm.capacity == 0 ? 100 : 100 * edm.used / edm.capacity;
            sb.append(String.format("\n  %-12s c:%13d u:%12d a:%13d %3d%% ", edm.disk, edm.capacity, edm.used,
                    edm.available, usedPct));
            if (edm.mount != null && !edm.mount.isEmpty()) {
                sb.append(edm.mount);
            }
        }
        logger.info("EmrDiskMounts disks:{} mounts:{} {}", edms.size(), mounts.size(), sb.toString());
    }

    /**
     * Use df to get the list of disks mounted on the instance, and merge with all devices
     * that are expected to be mounted. This returned map will be used for disk-check and
     * hence MUST have all mountable devices (including possibly unmounted ones).
     */
    @VisibleForTesting
    static HashMap<String, EmrDiskMount> detectEmrDiskMounts() {

        HashMap<String, EmrDiskMount> devices = new HashMap<>();
        // On a desktop the map stays empty, so every df line below is skipped at the devices
        // lookup.
        if (!isUnitTest && isDesktop()) {
            logger.info("Skip lsblk on desktop");
        } else {
            devices = getAllDevicesExpectedToBeMounted();
        }

        final String df = ProcessRunner.execSimpleCmd("df -k", true, true);

        final long blockSize = 1024; // df -k is 1024 bytes.
        final List<String> dflines = Arrays.asList(df.split("\\n"));
        for (String line : dflines) {
            // df -k columns are filesystem, 1K-blocks, used, available, use% and mount point.
            // Lines with five or fewer fields cannot hold a mount point and are skipped.
            final String[] parts = line.trim().split("\\s+");
            if (parts.length == 0) {
                continue;
            } else if (parts.length <= 5) {
                logger.info("Unexpected {}", line);
                continue;
            }

            final String disk = parts[0].trim();
            // Skips the header line and any filesystem outside the known device names.
            if (!VALID_DEVICE_NAMES_ON_EMR_INSTANCE.contains(disk)) {
                continue; // skip non-emr disks
            }

            final EmrDiskMount edm = devices.get(disk);
            // Only devices lsblk already reported are updated; a device that appears only in df is
            // ignored.
            if (edm == null) {
                continue;
            }

            // df -k gives 1 KiB blocks, so 2048 becomes 2097152 bytes.
            edm.capacity = Long.parseLong(parts[1]) * blockSize;
            edm.used = Long.parseLong(parts[2]) * blockSize;
            edm.available = Long.parseLong(parts[3]) * blockSize;
            edm.mount = parts[5];
        }
        return devices;
    }

    /**
     * Parses lsblk -P output, where each field is KEY="value": NAME="/dev/xvdb1" MOUNTPOINT=""
     * gives NAME to /dev/xvdb1 and MOUNTPOINT to an empty string once the quotes are stripped.
     */
    private static Map<String, String> parseKeyValues(String line) {
        final Map<String, String> result = new HashMap<>();
        final String[] pairs = line.split(" ");
        for (String pair : pairs) {
            final String[] kv = pair.split("=");
            result.put(kv[0], kv[1].replaceAll("\"", ""));
        }
        return result;
    }

    /**
     * Using list of block devices return map of devices EMRDiskMount
     * which are expected to be mountable
     */
    @VisibleForTesting
    static HashMap<String, EmrDiskMount> getAllDevicesExpectedToBeMounted() {
        final HashMap<String, EmrDiskMount> devices = new HashMap<>();
        // -P gives the key="value" pairs parseKeyValues expects, and -p gives full /dev paths so
        // names match the valid-device set.
        final String mounts = ProcessRunner.execSimpleCmd("lsblk -P -p -fs -o NAME,MOUNTPOINT,FSType", true, true);
        final List<String> lines = Arrays.asList(mounts.split("\\n"));
        for (String row : lines) {
            final Map<String, String> entry = parseKeyValues(row);
            String mountPoint = entry.get("MOUNTPOINT");
            String deviceName = entry.get("NAME");
            final String fsType = entry.get("FSTYPE");

            // A null NAME fails the contains check first, so isDiskLuksEncrypted never sees a null
            // name. A raw LUKS container is skipped while its /dev/mapper name stays eligible.
            if (!VALID_DEVICE_NAMES_ON_EMR_INSTANCE.contains(deviceName) || isDiskLuksEncrypted(deviceName, fsType)) {
                logger.info("{} is not expected to be mounted, hence skipping", deviceName);
                continue;
            }

            final EmrDiskMount mount = new EmrDiskMount(deviceName);
            // MOUNTPOINT may be empty, which the constructor then counts as not mounted.
            mount.mount = mountPoint;
            mount.fsType = fsType;
            devices.put(mount.disk, mount);
        }

        return devices;
    }

    /**
     * Method checks if the device is LUKS encrypted.
     * <p>
     * In case fstype is unavailable, method will try to ascertain the luks encryption status using the encryption
     * command executor.
     * </p>
     */
    private static boolean isDiskLuksEncrypted(final String deviceName, final String fsType) {
        // isNoneBlank rejects null, empty and whitespace-only names.
        Preconditions.checkArgument(StringUtils.isNoneBlank(deviceName), "Device name cannot be null or empty");

        // A reported filesystem type decides on its own: only an exact "crypto_LUKS" counts as
        // encrypted. Asking the executor happens only when the type is blank.
        if (StringUtils.isNotBlank(fsType)) {
            return StringUtils.equals(CRYPTO_LUKS_FS_NAME, fsType);
        }

        return encryptionCommandExecutor.isDiskEncrypted(deviceName);
    }

    /**
     * A host whose name lookup fails is treated as not a desktop, so the lsblk and /mnt cleanup
     * paths still run.
     */
    public static boolean isDesktop() {
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return false;
        }
        return hostname.contains(".corp.example");
    }

    /**
     * Replaces the shared static executor, so the change affects every later check in the JVM.
     */
    @VisibleForTesting
    static void setEncryptionCommandExecutor(EncryptionCommandExecutor encryptionCommandExecutor) {
        EmrDiskMounts.encryptionCommandExecutor = encryptionCommandExecutor;
    }
}
