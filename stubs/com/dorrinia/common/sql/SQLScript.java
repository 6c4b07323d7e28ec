// Stand-in for the maker's common SQL script library (com.dorrinia.common.sql), which no public
// registry serves: only the members this program calls.
package com.dorrinia.common.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Reads an SQL script: statements end with ';' at the end of a line and may span lines; lines
 * starting with '--' are comments. Each statement goes to {@link SQLProcessor#executeSql}.
 */
public final class SQLScript {

    private SQLScript() {
    }

    /**
     * Runs the script through the processor.
     *
     * @return the number of statements handed over
     */
    public static int execute(URL script, SQLProcessor processor) throws IOException, SQLException {
        int count = 0;
        StringBuilder statement = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(script.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                statement.append(statement.length() > 0 ? "\n" : "").append(trimmed);
                if (trimmed.endsWith(";")) {
                    count++;
                    if (!processor.executeSql(statement.substring(0, statement.length() - 1).trim(), null)) {
                        return count;
                    }
                    statement.setLength(0);
                }
            }
        }
        if (statement.length() > 0) {
            count++;
            processor.executeSql(statement.toString(), null);
        }
        return count;
    }
}
