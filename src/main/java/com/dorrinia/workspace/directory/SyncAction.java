package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.ProgressCallback;
import com.dorrinia.workspace.logs.LogService;

import java.util.Date;

/**
 * Synchronization action that is synchronizing all groups and users that
 * were imported from {@link SynchronizedDS} that is represented by
 * {@link #dc}.
 *
 */
public class SyncAction implements Runnable {
	private boolean fullSync;
	private final SynchronizedDS dc;
	private final boolean allowDisableUsers;
	private final ProgressCallback finishCallback;

	/**
	 * Creates new incremental synchronization action for given
	 * {@link SynchronizedDS}.
	 *
	 * @param dc Directory connector to synchronize.
	 */
	public SyncAction(SynchronizedDS dc) {
		this(false, dc, false, null);
	}

	/**
	 * Creates new synchronization action with given parameters.
	 *
	 * @param fullSync Full (or incremental) synchronization?
	 * @param dc Directory Connector to use.
	 * @param allowDisableUsers Can this action disable some users?
	 * @param callback Progress callback.
	 */
	public SyncAction(boolean fullSync, SynchronizedDS dc, boolean allowDisableUsers, ProgressCallback callback) {
		this.fullSync = fullSync;
		this.dc = dc;
		this.allowDisableUsers = allowDisableUsers;
		this.finishCallback = callback;
	}

	@Override
	public void run() {
		dc.getStatus().reset();
		if (dc != null && dc.getConfig().isEnabled()) {
			try {
				if (finishCallback != null) {
					finishCallback.start();
				}
				// The time is taken before the sync starts, so entries the directory changes
				// during the run have a modifyTimeStamp at or after the saved anchor and are
				// fetched again next time.
				long now = System.currentTimeMillis();
				// A full sync uses the epoch as anchor, so the modifyTimeStamp filter matches
				// every entry.
				dc.syncAll(fullSync ? new Date(0L) : dc.getConfig().getLastSyncTime(), allowDisableUsers, finishCallback);
				// This is reached only when syncAll did not throw, so a failed run keeps the old
				// anchor and the next run covers the same range again.
				dc.getConfig().setLastSyncTime(new Date(now));
				dc.getStatus().finish();
			} catch (Exception ex) {
				LogService.mainLogger().error("Error while synchronizing imported users and groups with directory service.", ex);
				dc.getStatus().failed();
			} finally {
				// Runs on success and on failure, so a caller waiting on the callback always sees
				// the end.
				if (finishCallback != null) {
					finishCallback.done();
				}
			}
		} else if (finishCallback != null){
			// directory connector has been disabled, so finish pseudo process over it.
			finishCallback.start();
			finishCallback.done();
		}
	}
	
}
