/*
 * Runs groups_1.sql, resets the users_base id counter, renames users that share a user_name or
 * full_name, drops followed_items, and finishes with groups_2.sql. The counter reset, both
 * duplicate passes and the drop all share one scrollable, updatable statement, and all of them run
 * between the two scripts.
 */
package com.dorrinia.workspace.upgrade.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUpdater_groups extends DBUpdater {

    @Override
    public void performUpgrade(Connection connection) throws Exception {

        runScript(connection, RESOURCE_BASE + "groups_1.sql");


//      fix auto increment
        Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = statement.executeQuery("select max(id) from app.users_base");
        rs.next();
        int max = rs.getInt(1);
        // Restarts the identity just past the current maximum: with a max id of 41, the next
        // generated id is 42. On an empty table max is NULL, getInt returns 0, and the restart
        // value is 1.
        statement.execute(String.format("alter table app.users_base alter column id restart with %d", max +1));

        // user_name is handled first, then full_name; each call's query closes the previous result
        // set of this shared statement.
        findAndResolveUserDuplicates(statement, "user_name");
        findAndResolveUserDuplicates(statement, "full_name");

        try {
            // Any SQLException from the drop is ignored, so the upgrade continues whether or not
            // the table could be dropped.
            statement.execute("drop table app.followed_items");
        } catch (SQLException ignore) {

        }
        statement.close();

        runScript(connection, RESOURCE_BASE + "groups_2.sql");
    }

    private void findAndResolveUserDuplicates(Statement statement, String columnName) throws SQLException {
        // COUNT of the column skips NULLs, so NULL values never form a duplicate group.
        ResultSet rs = statement.executeQuery(String.format("SELECT COUNT (%1$s) as pocet, %1$s FROM app.users GROUP BY %1$s HAVING COUNT (%1$s) > 1", columnName));
        while (rs.next()) {
            String columnValue = rs.getString(columnName);
            logger.warn(String.format("Found %d users with duplicate %s %s.", rs.getInt("pocet"), columnName, columnValue));


            // A separate statement keeps rs open, because a new query on statement would close it;
            // it is scrollable and updatable so the rows can be rewound and edited in place.
            PreparedStatement duplicatesStatement = statement.getConnection().prepareStatement(
                    String.format("select * from app.users where %s = ?", columnName),
                    ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            duplicatesStatement.setString(1, columnValue);
            ResultSet duplicates = duplicatesStatement.executeQuery();

            // find first user with password set to other than local
            int markedRow = 1;
            // If no password starts with "LDAP:", markedRow stays 1 and the first row keeps its
            // value.
            while (duplicates.next()) {
                String pswd = duplicates.getString("password");
                if (pswd != null && pswd.startsWith("LDAP:")) {
                    markedRow = duplicates.getRow();
                    break;
                }
            }

            // Rewinds so the second pass sees every duplicate again.
            duplicates.beforeFirst();

            int counter = 0;
            while (duplicates.next()) {
                if (duplicates.getRow() == markedRow) {
                    continue;
                }
                counter++;
                // Example: three users named jan, with the LDAP one second, become jan_1, the
                // unchanged jan, and jan_2.
                String newValue = String.format("%s_%d", columnValue, counter);
                duplicates.updateString(columnName, newValue);
                duplicates.updateRow();
                logger.warn(String.format("User %s (id=%d): %s changed from %s to %s.",
                    duplicates.getString("user_name"), duplicates.getInt("id"), columnName, columnValue, newValue));
            }

            // Closing the prepared statement also closes the duplicates result set.
            duplicatesStatement.close();
        }
    }
}
