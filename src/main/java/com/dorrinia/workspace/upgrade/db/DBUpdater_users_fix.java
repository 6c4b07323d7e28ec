package com.dorrinia.workspace.upgrade.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Runs users_fix.sql when the ID column of the USERS table has an autoincrement increment set.
 */
public class DBUpdater_users_fix extends DBUpdater {

    @Override
    public void performUpgrade(Connection connection) throws Exception {
        long autoincrement;
        try (Statement statement = connection.createStatement()) {
            //check if autoincrement value is set and only if is we will update the increment value
            ResultSet resultSet = statement.executeQuery("select * from sys.SYSCOLUMNS where columnname = 'ID' and referenceid = (select tableid from SYS.SYSTABLES where TABLENAME = 'USERS')");

            // Only the first row is read. A NULL increment reads as 0, which skips the script.
            resultSet.next();
            autoincrement = resultSet.getLong("AUTOINCREMENTINC");
        }

        if(autoincrement != 0) {
            runScript(connection, RESOURCE_BASE + "users_fix.sql");
        }
    }
}
