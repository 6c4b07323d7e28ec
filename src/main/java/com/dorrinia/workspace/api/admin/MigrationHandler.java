/*
 * Runs the admin-side migration export and reports its progress. Migration.get and Migration.set
 * read and write the Migration configuration section. Migration.export checks every user's email,
 * then claims the shared static state and disables enabled users of other directories. It then
 * either starts the backup at once or runs a full Active Directory sync whose done() callback
 * starts it. The progress callbacks write the static percent fields, which statusToJson reads for
 * both get and getStatus.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.ProgressCallback;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.backup.BackupService;
import com.dorrinia.workspace.backup.BackupType;
import com.dorrinia.workspace.backup.LastBackupStatus;
import com.dorrinia.workspace.backup.LocalBackupService;
import com.dorrinia.workspace.directory.DirectoryServiceConfig;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.directory.SynchronizedDS;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrationHandler extends APIHandler {
	
	private final BackupService backupService;
	private final DirectoryServiceManager directoryServiceManager;

	/**
	 * prepared means no export holds the slot; running covers both the sync stage and the backup
	 * until the backup calls done().
	 */
	private enum State { running, prepared }
	/**
	 * Static, so at most one export can run in the JVM whichever instance takes the call. It goes
	 * from prepared to running in start() and back to prepared from the backup's done() callback,
	 * or in start() when the export fails to start.
	 */
	private final static AtomicReference<State> currentState = new AtomicReference<>(State.prepared);
	
	/**
	 * An address longer than this is reported as toolongemail; exactly 190 characters still
	 * passes.
	 */
	private final static int MAX_EMAIL_LENGTH = 190;
	private final static String TOO_LONG_MSG = "email too long";
	private final static double ZERO = 0.0;
	/**
	 * Stored in percentDs so statusToJson reports backup progress alone instead of averaging in a
	 * sync that never runs.
	 */
	private final static double SKIPPED = -1.0;	
	private volatile static double percentDs = ZERO;	// SKIPPED when no directory synchronization runs before the backup
	/**
	 * Volatile so statusToJson sees the values written from the progress callbacks.
	 */
	private volatile static double percentBackup = ZERO;

	@Inject
	public MigrationHandler(BackupService backupService, DirectoryServiceManager manager) {
		this.backupService = backupService;
		directoryServiceManager = manager;
	}
	
	/**
	 * Settings come back as stored; RedirectEnabled goes through Boolean.parseBoolean, so a
	 * missing or unrecognised value reads as false.
	 */
	@APICall(method = "Migration.get", adminRole = AdminRole.AUDITOR)
	public JSONObject get() throws WorkspaceServerException, JSONException {
		JSONObject rv = new JSONObject();
		
		final String exportPath = configuration.getProperty("Migration", "BackupPath");
		final boolean redirectEnabled = Boolean.parseBoolean(configuration.getProperty("Migration", "RedirectEnabled"));
		final String tenantId = configuration.getProperty("Migration", "TenantId");
		
		rv.put("exportPath", exportPath);
		rv.put("redirectEnabled", redirectEnabled);
		rv.put("tenantId", tenantId);
		rv.put("status", statusToJson());
		
		return rv;
	}
	
	/**
	 * Only keys present in params are written, so a partial update keeps the other settings; the
	 * remove alters the caller's params before they are logged.
	 */
	@APICall(method = "Migration.set", adminRole = AdminRole.FULL_ADMIN)
	public void set(JSONObject params) throws WorkspaceServerException, JSONException {
		if (params.has("exportPath")) {
			configuration.setProperty("Migration", "BackupPath", params.getString("exportPath"));
		}
		if (params.has("tenantId")) {
			configuration.setProperty("Migration", "TenantId", params.getString("tenantId"));
		}
		if (params.has("redirectEnabled")) {
			final boolean redirectEnabled = params.getBoolean("redirectEnabled");
			configuration.setProperty("Migration", "RedirectEnabled", Boolean.toString(redirectEnabled));
		}
		// don't write a password to log
		params.remove("password");
		LogService.configLog(String.format("Migration settings changed: %s", params));
	}
	
	/**
	 * Returns an empty object once the export has been started, or notReadyUsers with no state
	 * change when the email precheck finds problems. A missing type means MIGRATE_FULL; a
	 * non-migration type or a missing password fails before anything is changed.
	 */
	@APICall(method = "Migration.export", adminRole = AdminRole.FULL_ADMIN)
	public JSONObject start(JSONObject params) throws WorkspaceServerException, JSONException {
		final JSONObject rv = new JSONObject();
		final BackupType backupType = params.has("type") ? BackupType.getValue(params.getString("type")) : BackupType.MIGRATE_FULL;
		if (!backupType.isMigrationType()) {
			throw new WorkspaceServerException(ErrorCode.INVALID_PARAMETERS);
		}
		final String password = params.getString("password");
		
		// Check for users with empty, shared or too long email
		final Map<String, List<User>> precheckEmails = precheckEmails();
		final JSONArray precheckEmailsJson = precheckEmailsToJson(precheckEmails);
	
		if (precheckEmailsJson.length() != 0) {
			// Return not-ready to migration users
			rv.put("notReadyUsers", precheckEmailsJson);
			LogService.backupDebugLogger().debug("Some users are not ready to migration.");
			return rv;
		}
		// compareAndSet checks and claims in one atomic step, so of two concurrent calls only one
		// gets through.
		if (!currentState.compareAndSet(State.prepared, State.running)) {
			throw new WorkspaceServerException(ErrorCode.INVALID_CALL, "Migration is already running");
		}
		
		// A failure after the claim gives the state back, so a later export is not refused.
		try {
			LogService.mainLogger().info("Migration export type {} started", backupType);
	
			// enabled users from directories other than the synchronized one are disabled in DB
			disableUsersFromNonActiveDirectories();
	
			SynchronizedDS ds = directoryServiceManager.get();
			// Sync runs only for an enabled directory of type activedirectory; with any other
			// directory, or none, the backup starts right away.
			final boolean runSync = (ds != null && ds.getConfig().isEnabled() && ds.getConfig().getType().equals(DirectoryServiceConfig.Type.activedirectory));
	
			// Backup activation:
			percentDs = ZERO;
			// Both counters start from ZERO before either stage reports, so status never shows
			// figures from an earlier export.
			percentBackup = ZERO;
			if (runSync) {
				// The backup is chained into the sync's done(), so it starts only after the full
				// sync ends and the state stays running across both stages.
				ds.schedulefullSync(true, new ProgressCallback() {

					@Override
					public void start() {
						percentDs = ZERO;
					}

					@Override
					public void progress(double percent) {
						percentDs = percent;
					}

					@Override
					public void done() {
						try {
							runBackup(password, backupType);
						} catch (RuntimeException ex) {
							// The outer catch has already returned by the time this callback runs,
							// so the state must be released here.
							currentState.set(State.prepared);
							throw ex;
						}
					}
				});
			} else {
				// Set before runBackup so statusToJson never averages in a sync stage that will
				// not happen.
				percentDs = SKIPPED;
				runBackup(password, backupType);
			}			
		} catch (RuntimeException ex) {
			currentState.set(State.prepared);
			throw ex;
		}
		return rv;
	}

	/**
	 * Hands the password to the backup service and starts the backup, whose callbacks drive
	 * percentBackup and release the state. The caller then waits about 500 ms; an interrupt just
	 * ends the wait early.
	 */
	private void runBackup(String password, BackupType backupType) {
		((LocalBackupService)backupService).setExportPassword(password);
		backupService.start(backupType, new ProgressCallback() {

			@Override
			public void start() {
				percentBackup = ZERO;
			}

			@Override
			public void progress(double percent) {
				percentBackup = percent;
			}

			@Override
			public void done() {
				// Once the backup has started, only this callback releases the state. Until it runs,
				// every further export gets INVALID_CALL.
				currentState.set(State.prepared);
			}
		});
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {}
	}

	/**
	 * Disables every enabled user whose domain name differs from the synchronized directory's
	 * domain. Without a synchronized directory, every enabled user with any domain name is
	 * disabled. Users without a domain name are never touched, and the changes are made on the
	 * entities loaded in the session.
	 */
	private void disableUsersFromNonActiveDirectories() {
		final Session session = database.getSession();
		final Criteria criteria = session.createCriteria(User.class);
		criteria.add(Restrictions.isNotNull("domainName"));
		criteria.add(Restrictions.eq("enabled", true));
	
		final SynchronizedDS synchronizedDS = directoryServiceManager.get();
		if (synchronizedDS != null) {
			criteria.add(Restrictions.ne("domainName", synchronizedDS.getDomainName()));
		}
		final List<User> usersToDisable = criteria.list();
		for (User user : usersToDisable) {
			user.setEnabled(false);
			LogService.directoryDebugLogger().debug("User {} @ {} disabled in the database", user.getUserName(), user.getDomainName());
		}
	}
	
	@APICall(method = "Migration.getStatus", adminRole = AdminRole.AUDITOR)
	public JSONObject getStatus() throws WorkspaceServerException, JSONException { 
		final JSONObject result = new JSONObject();
		result.put("status", statusToJson());
		return result;
	}

	/**
	 * percents is the mean of the two stages: sync at 60 and backup at 20 report 40. When sync was
	 * skipped, backup progress is reported as is. A missing LastBackupStatus falls back to NONE.
	 */
	private JSONObject statusToJson() throws JSONException {
		final JSONObject status = new JSONObject();
		// read backup status flag
		status.put("backupInProgress", currentState.get() == State.running);
		
		// calculate progress percentage
		if (percentDs == SKIPPED) {
			status.put("percents", percentBackup);
		} else {
			status.put("percents", (percentBackup+percentDs)/2);
		}
		
		final String lastBackupStatusStr = configuration.getProperty("Migration", "LastBackupStatus");
		final LastBackupStatus lastBackupStatus = LastBackupStatus.getValue(lastBackupStatusStr, LastBackupStatus.NONE);
		status.put("lastBackupStatus", lastBackupStatus.getStringRepresentation());
		return status;
	}
	
	/**
	 * Gives one admin JSON entry per problem user. The whole empty-address group and the whole
	 * too-long group are reported even when they hold a single user; any other address is reported
	 * only when two or more users share it. An empty array lets the export proceed.
	 */
	private JSONArray precheckEmailsToJson(Map<String, List<User>> emailUsers) throws JSONException {
		final JSONArray ja = new JSONArray();
		
		for (Map.Entry<String, List<User>> entry : emailUsers.entrySet()) {
			final boolean multimail = entry.getValue().size() > 1;
			final boolean emptymail = entry.getKey().isEmpty();
			final boolean toolongemail = TOO_LONG_MSG.equals(entry.getKey());
			if (multimail || emptymail || toolongemail) {
				for (User user : entry.getValue()) {
					final JSONObject jo = user.toAdminJSON();
					if (emptymail) {
						jo.put("reason", "emptymail");
					} else if (toolongemail) {
						jo.put("reason", "toolongemail");
					} else {
						jo.put("reason", "multimail");
					}
					ja.put(jo);
				}
			}
		}
		return ja;
	}
	
	/**
	 * Groups the users the session shows (deleted ones filtered out) by email. A null email goes under "". Any address over 190
	 * characters goes under the single TOO_LONG_MSG key, so a 191-character address lands in that
	 * bucket.
	 */
	private Map<String, List<User>> precheckEmails() {
		// A HashMap, so notReadyUsers comes out in hash order rather than user order.
		final Map<String,List<User>> emailUsers = new HashMap<>();
		final Session session = database.getSession();
		final Criteria criteria = session.createCriteria(User.class);
		final List<User> users = criteria.list();
		for (User user: users) {
			String email = user.getEmailAddress();
			// Null and empty addresses share the "" bucket, so both are reported as emptymail.
			if (email == null) {
				email = "";
			} else if (email.length() > MAX_EMAIL_LENGTH) {
				email = TOO_LONG_MSG;
			}
			List<User> emailUsersList = emailUsers.get(email);
			if (emailUsersList == null) {
				emailUsersList = new ArrayList<>();
				emailUsers.put(email, emailUsersList);
			}
			emailUsersList.add(user);
		}
		return emailUsers;
	}
}
