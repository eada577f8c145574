/*
 * Describes one disk partition of a host by name, mount point, and total, used and available sizes
 * in megabytes, built through RecordFactory.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

public abstract class DiskPartition {
    /**
     * Stores the three sizes exactly as given; nothing here checks that used plus available
     * matches total, or that any size is non-negative. All setters run before build().
     */
    public static DiskPartition newInstance(String name, long totalInMB, long usedInMB, long availableInMB,
                                            String mountPoint) {
        DiskPartition instance = RecordFactory.newRecord(DiskPartition.class);
        instance.setName(name);
        instance.setTotalInMB(totalInMB);
        instance.setUsedInMB(usedInMB);
        instance.setAvailableInMB(availableInMB);
        instance.setMountPoint(mountPoint);
        instance.build();
        return instance;
    }

    /**
     * Passes the bytes to RecordFactory without running setters or build().
     */
    public static DiskPartition newInstance(byte[] bytes) {
        return RecordFactory.newRecord(DiskPartition.class, bytes);
    }

    public abstract String getName();

    public abstract void setName(String name);

    public abstract long getTotalInMB();

    public abstract void setTotalInMB(long totalInMB);

    public abstract long getUsedInMB();

    public abstract void setUsedInMB(long usedInMB);

    public abstract long getAvailableInMB();

    public abstract void setAvailableInMB(long availableInMB);

    public abstract String getMountPoint();

    public abstract void setMountPoint(String mountPoint);

    protected abstract void build();

    public abstract byte[] toBytes();
}
