/*
 * Upgrade step that runs a classpath SQL script through SQLScript, and does nothing when it is
 * restricted to a database type other than the configured one. SQLScript hands each statement to
 * ScriptProcessor, which replaces the {db_schema} placeholder with the configured schema name and
 * executes it on a fresh Statement. The database type and schema name are copied from the config
 * at construction.
 */
package com.dorrinia.workspace.upgrade.db;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Resources;
import com.dorrinia.common.db.DbUtils;
import com.dorrinia.common.sql.SQLProcessor;
import com.dorrinia.common.sql.SQLScript;
import com.dorrinia.workspace.db.DbType;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Database update using SQL script, optionally restricted to a single database type.
 */
public class DBUpdateByScript implements DBUpdateTask {

    private static final String SQL_SCRIPTS_BASE = "com/dorrinia/workspace/upgrade/db/sql/";

    /**
     * Matches the literal text "{db_schema}"; the braces are escaped because they are regex
     * metacharacters.
     */
    private static final Pattern DB_SCHEMA_REGEX = Pattern.compile("\\{db_schema\\}");

    private final DbType schemaType;

    private final String schemaName;

    private final String scriptName;

    /**
     * Null means the script runs for every database type.
     */
    private final DbType updateOnly;

    public DBUpdateByScript(DbUpgradeConfig config, String scriptName) {
        this(config, scriptName, null);
    }

    public DBUpdateByScript(DbUpgradeConfig config, String scriptName, DbType updateOnly) {
        this.scriptName = scriptName;
        this.schemaType = config.getDbType();
        this.schemaName = config.getSchemaName();
        this.updateOnly = updateOnly;
    }

    /**
     * For example, updateOnly MYSQL with schemaType DERBY gives false, so performUpgrade skips the
     * script.
     */
    public boolean isCompatibleUpdate() {
        return updateOnly == null || updateOnly.equals(schemaType);
    }

    @Override
    public void performUpgrade(Connection connection) throws Exception {
        if (isCompatibleUpdate()) {
            // These checks run only for compatible updates; an empty script or schema name throws
            // IllegalStateException, which the update manager catches before rolling back.
            Preconditions.checkState(!Strings.isNullOrEmpty(scriptName), "No script specified");
            Preconditions.checkState(!Strings.isNullOrEmpty(schemaName), "No schema specified");

            // Guava throws IllegalArgumentException here if the resource is not on the classpath.
            final URL scriptForUpgrade = Resources.getResource(SQL_SCRIPTS_BASE + scriptName);
            SQLScript.execute(scriptForUpgrade, new ScriptProcessor(connection, schemaName));
        }
    }

    private static class ScriptProcessor implements SQLProcessor {

        private final Connection connection;

        private final String schemaName;

        ScriptProcessor(Connection connection) {
            this(connection, null);
        }

        ScriptProcessor(Connection connection, String schemaName) {
            Preconditions.checkNotNull(connection);
            this.connection = connection;
            this.schemaName = schemaName;
        }

        @Override
        public boolean executeSql(String sql, String conf) throws IOException, SQLException {
            // Each SQL statement gets its own Statement, which is closed in finally even when
            // execute throws.
            Statement stmt = null;
            try {
                stmt = connection.createStatement();
                sql = normalizeStatement(sql);
                stmt.execute(sql);
                return true;
            } finally {
                DbUtils.closeSilently(stmt);
            }
        }

        @Override
        public boolean logMessage(String msg) throws IOException {
            return true;
        }

        @Override
        public boolean runCommand(String cmd, String arg) throws IOException, SQLException {
            return true;
        }

        /** Replaces the schema placeholder with the configured schema name. */
        private String normalizeStatement(String sql) {
            // Without a schema name, placeholders are left in the SQL unchanged.
            if (Strings.isNullOrEmpty(schemaName)) {
                return sql;
            }

            // quoteReplacement makes "$" or "\" in the schema name literal instead of group
            // references.
            return DB_SCHEMA_REGEX.matcher(sql).replaceAll(Matcher.quoteReplacement(schemaName));
        }
    }
}
