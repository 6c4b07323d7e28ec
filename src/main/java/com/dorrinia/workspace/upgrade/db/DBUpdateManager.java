/*
 * Moves the database from its stored version to the latest DatabaseVersion. The constructor
 * settles the current version, reading it from the version table when none is given, and maps each
 * version to the task that upgrades the schema from that version to the next. upgradeDatabase runs
 * the tasks for every version from the current one through the latest, in declaration order, on
 * one connection with autocommit off. It then writes the latest version name and commits; any
 * failure rolls back and rethrows. The filestore wrapper is shared by the tasks that touch stored
 * files.
 */
package com.dorrinia.workspace.upgrade.db;

import static com.dorrinia.workspace.db.DatabaseVersion.*;

import com.dorrinia.common.db.DbUtils;
import com.dorrinia.workspace.db.DatabaseVersion;
import com.dorrinia.workspace.db.DbType;
import com.dorrinia.workspace.upgrade.fs.FileStoreWrapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUpdateManager {

    private static final DatabaseVersion LATEST_VERSION = DatabaseVersion.latestVersion();

    /**
     * Mapped to versions that need no schema change, so the step is still logged when passed.
     */
    private static final DBUpdateTask TAKE_NO_ACTION = new DBUpdateTask() {
        @Override
        public void performUpgrade(Connection connection) throws Exception {
            // nothing to do here
        }
    };

    private final Connection connection;

    private final DatabaseVersion currentVersion;

    /**
     * EnumMap keeps declaration order; a version with no entry is skipped silently during the
     * upgrade.
     */
    private final Map<DatabaseVersion, DBUpdateTask> updaters;

    /** Filestore wrapper for upgrades, that need to access the filestore */
    private final FileStoreWrapper filestore;

    private final Logger logger = LoggerFactory.getLogger("com.dorrinia.workspace");

    private final DbUpgradeConfig config;

    public DBUpdateManager(Connection connection, DbUpgradeConfig config) throws Exception {
        this(connection, null, config);
    }

    public DBUpdateManager(Connection connection, DatabaseVersion currentVersion, DbUpgradeConfig config) throws Exception {
        this.connection = connection;
        // Must be assigned before the version lookup below, because getDatabaseVersion uses config
        // for the schema name.
        this.config = config;
        //in case we do not know the current version, read it from the database
        this.currentVersion = (currentVersion == null ? getDatabaseVersion() : currentVersion);
        updaters = new EnumMap<>(DatabaseVersion.class);
        filestore = new FileStoreWrapper(config);

        // each entry upgrades the database from the given version to the next one
        updaters.put(BETA6, new DBScriptUpdater("beta6.sql"));
        updaters.put(BETA7, new DBScriptUpdater("beta7_activities.sql"));
        updaters.put(BETA8, new DBScriptUpdater("beta8.sql"));
        updaters.put(V_2011_01_11, new DBUpdater_groups());
        updaters.put(V_2011_04_30_GROUPS, new DBScriptUpdater("content_admin.sql"));
        updaters.put(V_CONTENT_ADMIN, new DBUpdater_duplicates(filestore));
        updaters.put(V_DUPLICATES, new DBUpdater_users_fix());
        updaters.put(V_USERS_FIX, TAKE_NO_ACTION);
        updaters.put(V_1_1_FINAL, new DBUpdater_activities());
        updaters.put(V_ACTIVITIES, new DBUpdater_nonunique_fullnames());
        updaters.put(NON_UNIQUE_FULLNAME, new DBScriptUpdater("dc_file_dates.sql"));
        updaters.put(DC_FILE_DATES, new DBScriptUpdater("favorites_set.sql"));
        updaters.put(FAVORITES_SET, TAKE_NO_ACTION);
        updaters.put(V_2_0_FINAL, new DBUpdater_files_unique(config.getSchemaName()));
        // the script name depends on the underlying DB type
        final String filename = "external_sharing_" + config.getDbType() + ".sql";
        updaters.put(FILES_UNIQUE, new DBScriptUpdater(config.getSchemaName(), filename));
        updaters.put(EXTERNAL_SHARING, new DBScriptUpdater(config.getSchemaName(), "nictext_and_folder.sql"));
        updaters.put(NO_NICTEXT_FOLDER, new DBUpdater_file_data_unique(config.getSchemaName(), config.getDbType(), filestore));
        updaters.put(FILE_DATA_UNIQUE, new DBUpdater_external_guest_user(config.getSchemaName()));
        updaters.put(EXTERNAL_GUEST_USER, new DBScriptUpdater(config.getSchemaName(), "page_editor.sql"));
        updaters.put(CONTRIBUTOR_EDITOR, new DBScriptUpdater(config.getSchemaName(), "activities_order.sql"));
        // Restricted to MySQL: on Derby this step and the next do nothing, but the stored version
        // still advances past them.
        updaters.put(ACTIVITIES_ORDER, new DBUpdateByScript(config, "filestore_journal_mysql.sql", DbType.MYSQL));
        updaters.put(FILESTORE_JOURNAL, new DBUpdateByScript(config, "freemium_model_mysql.sql", DbType.MYSQL));
        // Runs on every type, with a per-type file such as "default_favorites_derby.sql".
        updaters.put(FREEMIUM_MODEL_V1, new DBUpdateByScript(config, "default_favorites_" + config.getDbType() + ".sql"));
    }

    public void upgradeDatabase() throws Exception {
        // Returns early without touching autocommit or the version table.
        if (currentVersion == LATEST_VERSION) {
            if (DbType.MYSQL.equals(config.getDbType())) { // logged for MySQL databases only
                logger.info("Database '{}' is up-to-date.", config.getSchemaName());
            }
            return;
        }

        // The original autocommit setting is restored in finally, whether the upgrade succeeds or
        // fails.
        boolean autoCommit = connection.getAutoCommit();
        try {
            // The steps and the version update are committed together at the end.
            connection.setAutoCommit(false);

            // enumerate upgrade steps
            final EnumSet<DatabaseVersion> upgradeSteps = EnumSet.range(currentVersion, LATEST_VERSION);

            // run all upgrades
            for (DatabaseVersion version : upgradeSteps) {
                // The latest version has no entry, so the last element of the range is skipped.
                // From FREEMIUM_MODEL_V1 the range is {FREEMIUM_MODEL_V1, DEFAULT_FAVORITES}, and
                // only the first runs a task.
                DBUpdateTask updateTask = updaters.get(version);
                if (updateTask != null) {
                    logger.info(String.format("Upgrading database version %s...", version));
                    updateTask.performUpgrade(connection);
                }
            }

            // update version
            updateVersionTable(connection);
            connection.commit();
            logger.info(String.format("Database upgrade succeeded, version set to %s.", LATEST_VERSION));
        } catch (Exception ex) {
            // Rolls back, then rethrows the original exception to the caller.
            connection.rollback();
            logger.info("Database upgrade failed: " + ex.getMessage());
            throw ex;
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    /**
     * Reads the first row of the version table. The text must equal a constant name exactly, or
     * valueOf throws IllegalArgumentException; an empty table gives IllegalStateException.
     */
    private DatabaseVersion getDatabaseVersion() throws SQLException {
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(String.format("select version from %s.version", config.getSchemaNameForSQL()));
            if (resultSet.next()) {
                return DatabaseVersion.valueOf(resultSet.getString("version"));
            } else {
                throw new IllegalStateException("Unable to get version of the database.");
            }
        } finally {
            DbUtils.closeSilently(resultSet, statement, null);
        }
    }

    private void updateVersionTable(Connection connection) throws SQLException {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            // No WHERE clause, so every row of the version table gets the latest constant's name.
            statement.executeUpdate(String.format("update %s.version set version = '%s'", config.getSchemaNameForSQL(), DatabaseVersion.latestVersion().toString()));
        } finally {
            DbUtils.closeSilently(statement);
        }
    }
}
