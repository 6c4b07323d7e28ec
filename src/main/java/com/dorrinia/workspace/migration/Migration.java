/*
 * Builds the default migration settings as a Properties object, using the class constants as keys
 * for the redirect and tenant entries and literal keys for the backup path and last backup status.
 */
package com.dorrinia.workspace.migration;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.backup.LastBackupStatus;

import java.io.File;
import java.util.Properties;

public class Migration {
	
	public static final String CNF_MIGRATION_TABLE = "Migration";
	public static final String CNF_REDIRECT_ENABLED = "RedirectEnabled";
	public static final String CNF_TENANT_ID = "TenantId";
	
	/**
	 * Get default migration configuration.
	 * @param configuration current workspace configuration to determine correct backup path
	 * @return default migration properties
	 */
	public static Properties getDefaultMigrationConfiguration(Configuration configuration) {
		Properties migrationProperties = new Properties();
		// The backup path is a migration subdirectory of the workspace home directory, turned into
		// an absolute path.
		migrationProperties.setProperty("BackupPath", new File(configuration.getHomeDirectory(), "migration").getAbsolutePath());
		migrationProperties.setProperty("LastBackupStatus", LastBackupStatus.NONE.toString());
		// Redirect starts disabled and the tenant id empty, both stored as strings because
		// setProperty takes string values.
		migrationProperties.setProperty(CNF_REDIRECT_ENABLED, "false");
		migrationProperties.setProperty(CNF_TENANT_ID, "");
		return migrationProperties;
	}
}
