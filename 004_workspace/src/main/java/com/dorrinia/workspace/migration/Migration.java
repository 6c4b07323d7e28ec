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
     * Defaults for the Migration table: backups go under the home directory's "migration" folder,
     * there is no previous backup, redirect is off and the tenant id is empty.
     */
    public static Properties getDefaultMigrationConfiguration(Configuration configuration) {
        Properties backupProperties = new Properties();
        backupProperties.setProperty("BackupPath", new File(configuration.getHomeDirectory(), "migration").getAbsolutePath());
        backupProperties.setProperty("LastBackupStatus", LastBackupStatus.NONE.toString());
        // RedirectToSamepageFilter redirects only when this value parses as true.
        backupProperties.setProperty(CNF_REDIRECT_ENABLED, "false");
        backupProperties.setProperty(CNF_TENANT_ID, "");
        return backupProperties;
    }

}
