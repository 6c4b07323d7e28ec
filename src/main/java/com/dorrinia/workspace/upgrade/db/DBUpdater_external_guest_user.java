/*
 * Upgrade step that adds a guest account. It looks for the first free user name beginning with
 * "externalguest", inserts a users_base row and lets the database generate its id. It then inserts
 * the matching users row under that same id. Both inserts use the configured schema name, and all
 * three statements are closed in finally.
 */
package com.dorrinia.workspace.upgrade.db;

import com.dorrinia.common.db.DbUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Creates the external guest user under the first free user name.
 */
class DBUpdater_external_guest_user extends DBUpdater {

    private static final String EXTERNAL_GUEST_PASSWORD_RAW = "";

    private static final String EXTERNAL_GUEST_FULLNAME = "Guest";

    private static final String EXTERNAL_GUEST_USERNAME_PREFIX = "externalguest";

    public DBUpdater_external_guest_user(String schemaName) {
        super(schemaName);
    }

    @Override
    public void performUpgrade(Connection connection) throws Exception {
        String resultingUsername = EXTERNAL_GUEST_USERNAME_PREFIX;

        PreparedStatement selectFromUsersStatement = null;
        PreparedStatement insertIntoUsersBaseStatement = null;
        PreparedStatement insertIntoUsersStatement = null;
        try {

            selectFromUsersStatement = connection.prepareStatement("select * from " + schemaName + ".users where user_name = ?");
            selectFromUsersStatement.setString(1, resultingUsername);
            ResultSet resultSet = selectFromUsersStatement.executeQuery();
            int counter = 1; // if the username is already taken, change it to externalguest_<number>, where number increases until we find a suitable one
            // Each taken name re-runs the query with the next suffix. If "externalguest" and
            // "externalguest_1" exist, the loop ends on "externalguest_2".
            while (resultSet.next()) {
                resultingUsername = EXTERNAL_GUEST_USERNAME_PREFIX + "_" + counter;
                selectFromUsersStatement.setString(1, resultingUsername);
                resultSet = selectFromUsersStatement.executeQuery();
                counter++;
            }

            // RETURN_GENERATED_KEYS lets the id the database assigns be read back and reused as
            // the users id.
            insertIntoUsersBaseStatement = connection.prepareStatement("insert into " + schemaName + ".users_base " + "(is_enabled, admin_role, is_deleted, is_content_admin) values (?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS);
            insertIntoUsersBaseStatement.setInt(1, 1); // is_enabled
            insertIntoUsersBaseStatement.setString(2, "None"); // admin_role: no administration privileges
            insertIntoUsersBaseStatement.setInt(3, 1); // is_deleted: the user is marked as deleted
            insertIntoUsersBaseStatement.setInt(4, 0); // is_content_admin: not a content admin

            insertIntoUsersBaseStatement.executeUpdate();
            ResultSet generatedKeys = insertIntoUsersBaseStatement.getGeneratedKeys();
            generatedKeys.next();
            // The first generated key column is the new users_base id.
            int id = generatedKeys.getInt(1);

            insertIntoUsersStatement = connection.prepareStatement("insert into " + schemaName + ".users " + "(id, user_name, full_name, password) values (?, ?, ?, ?)");
            // The shared id pairs this users row with the users_base row inserted above.
            insertIntoUsersStatement.setInt(1, id);
            insertIntoUsersStatement.setString(2, resultingUsername);
            insertIntoUsersStatement.setString(3, EXTERNAL_GUEST_FULLNAME);
            insertIntoUsersStatement.setString(4, EXTERNAL_GUEST_PASSWORD_RAW);
            insertIntoUsersStatement.executeUpdate();

        } finally {
            DbUtils.closeSilently(selectFromUsersStatement);
            DbUtils.closeSilently(insertIntoUsersBaseStatement);
            DbUtils.closeSilently(insertIntoUsersStatement);
        }
    }
}
