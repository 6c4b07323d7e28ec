/*
 * Runs one SQL resource from the shared script folder as an upgrade step, replacing the schema
 * placeholder only when a schema name is supplied.
 */
package com.dorrinia.workspace.upgrade.db;

import java.sql.Connection;

/**
 * Updater implementation which runs an SQL script resource against the database.
 */
public class DBScriptUpdater extends DBUpdater {

    private final String scriptName;

    public DBScriptUpdater(String scriptName) {
        this.scriptName = scriptName;
    }

    public DBScriptUpdater(String schemaName, String scriptName) {
        super(schemaName);
        this.scriptName = scriptName;
    }

    @Override
    public void performUpgrade(Connection connection) throws Exception {
        // scriptName is relative to the script folder, for example "beta6.sql".
        runScript(connection, RESOURCE_BASE + scriptName);
    }
}
