// Stand-in for the maker's common SQL script library (com.dorrinia.common.sql), which no public
// registry serves: only the members this program calls.
package com.dorrinia.common.sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Receives what {@link SQLScript} reads from a script. Each method returns false to stop the script.
 */
public interface SQLProcessor {

    /**
     * @param sql one statement, without its closing ';'
     * @param conf always null here (the scripts carry no per-statement settings)
     */
    boolean executeSql(String sql, String conf) throws IOException, SQLException;

    boolean logMessage(String msg) throws IOException;

    boolean runCommand(String cmd, String arg) throws IOException, SQLException;
}
