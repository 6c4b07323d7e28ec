/*
 * Runs activities.sql, then restarts the identity generator of app.activities_base.id just above
 * the highest existing id, so new rows don't collide with ids already present.
 */
package com.dorrinia.workspace.upgrade.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the activities script and restarts the activities ID generator after the highest existing ID.
 */
public class DBUpdater_activities extends DBUpdater {
    @Override
    public void performUpgrade(Connection connection) throws Exception {
        runScript(connection, RESOURCE_BASE + "activities.sql");
        restartId(connection);
    }

    private void restartId(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
            ResultSet rs = statement.executeQuery("select max(id) from app.activities_base");
            rs.next();
            // With an empty table max(id) is NULL and getInt returns 0, so the generator restarts
            // at 1; a max of 41 gives 42.
            int max = rs.getInt(1);
            statement.execute(String.format("alter table app.activities_base alter column id restart with %d", max + 1));
        }
    }
}
