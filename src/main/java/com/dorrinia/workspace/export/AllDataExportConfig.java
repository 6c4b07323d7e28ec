package com.dorrinia.workspace.export;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.backup.LastBackupStatus;

import java.io.File;
import java.util.Properties;

/**
 * All data export configuration setups
 */
public class AllDataExportConfig {

    /** Configuration table for AllDataExporter service */
    public static final String CNF_EXPORT_TABLE = "Export";

    /**
     * Configuration key of the file versions export option.
     */
    public static final String CNF_FILE_VERSIONS_ENABLED = "FileVersions";

    /**
     * Returns default configuration for All Data export service.
     *
     * @param configuration configuration providing the home directory
     * @return configuration properties
     */
    public static Properties getDefaultExportConfiguration(Configuration configuration) {
        // The keys here must match those AllDataExporter reads from the Export table: BackupPath
        // and LastBackupStatus.
        Properties exportProperties = new Properties();
        // By default the export goes to an "export" folder under the home directory, stored as an
        // absolute path.
        exportProperties.setProperty("BackupPath",
                new File(configuration.getHomeDirectory(), "export").getAbsolutePath());
        exportProperties.setProperty("LastBackupStatus",
                LastBackupStatus.NONE.toString());
        // File version export is off by default.
        exportProperties.setProperty(CNF_FILE_VERSIONS_ENABLED, "false");
        return exportProperties;
    }
    
}
