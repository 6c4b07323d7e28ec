/*
 * Runs DbUpgrade.main against a live MySQL-compatible server reached through JDBC, on schemas
 * built from the v2_0_final baseline script. The run helper writes a property file and a data
 * directory, runs the tool, and returns what it printed to stderr. The sql helper reads results
 * back as one string. The tests cover a single upgrade followed by a second run that has nothing
 * to do, a cloud run over the schemas listed in a master schema where one of them fails, and the
 * messages for a missing password and a missing file.
 */
package com.dorrinia.workspace.upgrade.db;

import static org.junit.Assert.*;

import com.dorrinia.workspace.db.DatabaseVersion;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DbUpgrade on MySQL (MariaDB on this machine; system properties db.server, db.user and
 * db.password, by default 127.0.0.1:3306 and workspace/workspace).
 */
public class DbUpgradeTest {

    /**
     * Can be overridden with -D system properties; the defaults match the class comment.
     */
    private static final String SERVER = System.getProperty("db.server", "127.0.0.1:3306");
    private static final String USER = System.getProperty("db.user", "workspace");
    private static final String PASSWORD = System.getProperty("db.password", "workspace");
    /**
     * Name of the newest DatabaseVersion, which an upgraded version table must hold.
     */
    private static final String LATEST = DatabaseVersion.latestVersion().name();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens a new connection on each call and runs the statements in order on it. The rows of
     * every statement are joined into one string, columns by ',' and rows by ';', and a NULL reads
     * as null: rows (1,1) and (2,2) give "1,1;2,2".
     */
    private static String sql(String... statements) throws Exception {
        StringBuilder result = new StringBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + SERVER + "/", USER, PASSWORD);
                Statement st = c.createStatement()) {
            for (String s : statements) {
                if (st.execute(s)) {
                    ResultSet rs = st.getResultSet();
                    while (rs.next()) {
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            result.append(i > 1 ? "," : result.length() > 0 ? ";" : "").append(rs.getString(i));
                        }
                    }
                }
            }
        }
        return result.toString();
    }

    private static void createSchema(String name) throws Exception {
        // Drops and recreates the schema so every test starts from the baseline.
        sql("drop database if exists " + name, "create database " + name);
        String script = Resources.toString(Resources.getResource(DbUpgradeTest.class, "v2_0_final_mysql.sql"), Charsets.UTF_8);
        // Strips whole-line -- comments, then splits on a ';' followed by whitespace up to a line
        // break; blank pieces are skipped.
        for (String s : script.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
            if (!s.trim().isEmpty()) {
                // Each statement runs after use on the same connection, so it applies to the new
                // schema.
                sql("use " + name, s);
            }
        }
    }

    /** Runs the tool on a property file and returns what it logged. */
    private String run(String dbName, boolean withPassword) throws Exception {
        File data = tmp.newFolder();
        // The stored file of id 2 at files/2/2 (id % 100, then id) holds "B"; the upgrade fills
        // its hash, checked below as the SHA-1 of "B".
        File file = new File(data, "files/2/2");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "B".getBytes(StandardCharsets.UTF_8));
        File properties = tmp.newFile();
        // db.password is left out when withPassword is false, and the tool reports it missing.
        Files.write(properties.toPath(), ("db.server=" + SERVER + "\ndb.user=" + USER + "\ndb.name=" + dbName
                + "\ndata.directory=" + data.getPath() + (withPassword ? "\ndb.password=" + PASSWORD : "")).getBytes(StandardCharsets.UTF_8));
        return runMain(properties.getPath());
    }

    private static String runMain(String propertyFile) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            DbUpgrade.main(new String[] {propertyFile});
        } finally {
            System.setErr(err);
        }
        // The captured log is echoed to the real stderr once that is restored, so it still shows
        // in the test output.
        err.print(log);
        return log.toString();
    }

    @Test
    public void upgradesOneSchema() throws Exception {
        createSchema("upg_ws");
        run("upg_ws", true);
        assertEquals(LATEST, sql("select version from upg_ws.version"));
        assertEquals("1,1;2,2;3,3", sql("select id, version from upg_ws.files order by id"));
        assertEquals("1,abc1;2," + DigestUtils.sha1Hex("B"), sql("select id, hash from upg_ws.file_data order by id"));
        assertEquals("3;null", sql("select file_id from upg_ws.items order by id"));
        assertEquals("Guest,1,1", sql("select full_name, is_deleted, is_enabled from upg_ws.users u, upg_ws.users_base b "
                + "where u.id = b.id and user_name = 'externalguest_2'"));
        assertEquals("Editor", sql("select role from upg_ws.memberships"));
        assertEquals("text", sql("select type from upg_ws.items where id = 2"));
        assertEquals("1,1", sql("select user_id, item_id from upg_ws.favorites"));
        assertEquals("0;free", sql("select count(*) from upg_ws.filestore_journal", "select plan from upg_ws.subscription"));

        // A second run on the same schema finds nothing to do.
        String log = run("upg_ws", true);
        assertTrue(log, log.contains("Database 'upg_ws' is up-to-date."));
    }

    @Test
    public void cloudModeUpgradesEachSchemaAndNamesTheFailedOne() throws Exception {
        createSchema("upg_c1");
        // upg_c2 holds only a version table, so its upgrade fails; the companies table of the
        // master lists it before upg_c1.
        sql("drop database if exists upg_c2", "create database upg_c2", "create table upg_c2.version (version varchar(64))",
                "insert into upg_c2.version values ('V_2_0_FINAL')", "drop database if exists upg_master", "create database upg_master",
                "create table upg_master.companies (schema_id varchar(64))", "insert into upg_master.companies values ('upg_c2'), ('upg_c1')");
        // The name with the @ prefix selects the master schema, and each schema it lists is
        // upgraded.
        String log = run("@upg_master", true);
        assertTrue(log, log.contains("Failed to upgrade 1 databases: \n  schema=upg_c2, reason="));
        // upg_c1 is upgraded even though upg_c2 failed before it, and upg_c2 keeps its old
        // version.
        assertEquals(LATEST, sql("select version from upg_c1.version"));
        assertEquals("V_2_0_FINAL", sql("select version from upg_c2.version"));
    }

    @Test
    public void reportsMissingKeyAndUnreadableFile() throws Exception {
        String log = run("upg_ws", false);
        assertTrue(log, log.contains("Unable to perform upgrade of database.") && log.contains("Missing required property db.password"));
        // A path to a file that does not exist.
        log = runMain(new File(tmp.getRoot(), "missing.properties").getPath());
        assertTrue(log, log.contains("Unable to read property file"));
    }
}
