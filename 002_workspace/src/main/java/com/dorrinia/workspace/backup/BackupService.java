package com.dorrinia.workspace.backup;

import com.dorrinia.workspace.ProgressCallback;
import com.dorrinia.workspace.Service;

/**
 * Backup service interface
 */
public interface BackupService extends Service {
    
    /*
     * Starts a backup of the given type
     */
    void start(BackupType type, ProgressCallback callback);
    
    /*
     * Return progress information to any client
     */
    long getStartTime();    
    
    /**
     * Percent done, from 0 to 100, of the running or last backup.
     */
    int getPercents();
    
    boolean isBackupInProgress();
    
    /**
     * Type of the last started backup.
     */
    BackupType getLastBackupType();

    /*
     * Must be called when any backup configuration in config file changed.
     */
    void notifyConfigurationChange();
    
}
