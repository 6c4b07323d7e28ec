// Stand-in for the maker's common database library (com.dorrinia.common.db), which no public
// registry serves: only the members this program calls.
package com.dorrinia.common.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closes JDBC resources, ignoring the errors of closing.
 */
public final class DbUtils {

    private DbUtils() {
    }

    public static void closeSilently(Statement statement) {
        closeSilently(null, statement, null);
    }

    public static void closeSilently(Connection connection) {
        closeSilently(null, null, connection);
    }

    /**
     * Closes the result set, then the statement, then the connection; any of them may be null.
     */
    public static void closeSilently(ResultSet resultSet, Statement statement, Connection connection) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException ignored) {
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException ignored) {
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
