/*
 * Mutable holder for three backup figures: a failure flag, the time since the last successful
 * backup started, and the last backup's duration. Each is read and written through plain getters
 * and setters with no synchronization.
 */
package aws157.instancecontroller.util;

public class BackupMetrics {
    /**
     * A fresh instance reports false and two zeros until its setters are called.
     */
    boolean backupFailed = false;
    long timeSinceLastSuccessfulBackupStarted = 0;
    long lastBackupDuration = 0;

    public boolean lastBackupFailed() {
        return backupFailed;
    }

    public void setBackupFailed(boolean isBackupSuccessful) {
        this.backupFailed = isBackupSuccessful;
    }

    public long getTimeSinceLastSuccessfulBackupStarted() {
        return timeSinceLastSuccessfulBackupStarted;
    }

    public void setTimeSinceLastSuccessfulBackupStarted(
            long timeSinceLastSuccessfulBackupStarted) {
        this.timeSinceLastSuccessfulBackupStarted = timeSinceLastSuccessfulBackupStarted;
    }

    public long getLastBackupDuration() {
        return lastBackupDuration;
    }

    public void setLastBackupDuration(long lastBackupDuration) {
        this.lastBackupDuration = lastBackupDuration;
    }

}
