package com.dorrinia.workspace.backup;

import com.dorrinia.workspace.ProgressCallback;

import it.sauronsoftware.cron4j.TaskExecutionContext;

/**
 * Backup service which is actually no operation implementation.
 */
public class NoopBackupService implements BackupService {

    /**
     * Performs no operation.
     */
    @Override
    public void init() {
    }

    /**
     * Performs no operation.
     */
    @Override
    public void shutdown() {
    }

    /**
     * Performs no operation.
     */
    @Override
    public void start(final BackupType ignored, final ProgressCallback callback) {
    }

    /**
     * Performs no operation.
     */
    @Override
    public void doBackup(final BackupType ignored, final TaskExecutionContext executionContext, final ProgressCallback callback) {
    }

    /**
     * Performs no operation.
     */
    @Override
    public void notifyConfigurationChange() {
    }

    /**
     * Returns a default value.
     * @return 0
     */
    @Override
    public long getStartTime() {
        // All queries return fixed values, so callers see a service that is idle and has never
        // run.
        return 0;
    }

    /**
     * Returns a default value.
     * @return 0
     */
    @Override
    public int getPercents() {
        return 0;
    }

    /**
     * Returns a default value.
     * @return false
     */
    @Override
    public boolean isBackupInProgress() {
        return false;
    }

    /**
     * Returns a default value.
     * @return BackupType.MIRROR
     */
    @Override
    public BackupType getLastBackupType() {
        // A fixed type is returned so that callers never receive null.
        return BackupType.MIRROR;
    }
    
}
