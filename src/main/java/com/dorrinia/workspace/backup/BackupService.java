/*
 * Declares the contract for running a backup of a given BackupType, directly inside a cron4j task
 * context or by start, and for reporting its progress.
 */
package com.dorrinia.workspace.backup;

import com.dorrinia.workspace.ProgressCallback;
import com.dorrinia.workspace.Service;

import it.sauronsoftware.cron4j.TaskExecutionContext;

public interface BackupService extends Service
{
	void doBackup( BackupType type, TaskExecutionContext executionContext, ProgressCallback callback );

	void notifyConfigurationChange();

	void start( BackupType type, ProgressCallback callback );

	long getStartTime();

	int getPercents();

	boolean isBackupInProgress();

	BackupType getLastBackupType();
}
