/*
 * Base class for upgrade steps that run a line-based SQL resource. runScript loads the resource as
 * UTF-8, drops blank lines and lines starting with "--", and replaces {db_schema} when a schema
 * name was given. It strips one trailing semicolon from each line, then runs every remaining line
 * as its own executeUpdate on a single Statement. Each SQL statement must therefore fit on one
 * line.
 */
package com.dorrinia.workspace.upgrade.db;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract database upgrader, runs given script against database.
 */
public abstract class DBUpdater implements DBUpdateTask {

    /**
     * Classpath folder of the scripts; subclasses append a script name.
     */
    protected static String RESOURCE_BASE = "com/dorrinia/workspace/upgrade/db/sql/";

    /**
     * Regex used with String.replaceAll; the braces are escaped to match them literally.
     */
    protected static String SCHEMA_PLACEHOLDER = "\\{db_schema\\}";

    protected final Logger logger = LoggerFactory.getLogger("com.dorrinia.workspace");

    protected final String schemaName;

    /**
     * No schema name: placeholders stay as written in the script.
     */
    protected DBUpdater() {
        this(null);
    }

    protected DBUpdater(String schemaName) {
        this.schemaName = schemaName;
    }

    public void runScript(Connection connection, String resourcePath) throws Exception {
        runScript(connection, readScriptFromResource(resourcePath));
    }

    private void runScript(Connection connection, String[] script) throws Exception {
        try (Statement statement = connection.createStatement()) {
            for (String line : script) {
                // One line is one statement; a statement split across lines would be executed in
                // pieces and fail.
                statement.executeUpdate(line);
            }
        }
    }

    private String[] readScriptFromResource(String resourcePath) throws IOException {
        URL resource = Resources.getResource(resourcePath);
        List<String> script = Resources.readLines(resource, Charsets.UTF_8);

        List<String> cleanScript = new ArrayList<>();
        for (String s : script) {
            s = s.trim();
            // The trim comes first so indented comment lines are caught too; a comment after SQL
            // on the same line is kept.
            if (s.startsWith("--") || s.length() <= 0) { //ignore comments
                continue;
            }

            if (!Strings.isNullOrEmpty(schemaName)) {
                s = s.replaceAll(SCHEMA_PLACEHOLDER, Matcher.quoteReplacement(schemaName));
            }

            // For example, "drop table x;" becomes "drop table x".
            if (s.endsWith(";")) {
                cleanScript.add(s.substring(0, s.length() - 1));
            } else {
                cleanScript.add(s);
            }
        }
        return cleanScript.toArray(new String[0]);
    }
}
