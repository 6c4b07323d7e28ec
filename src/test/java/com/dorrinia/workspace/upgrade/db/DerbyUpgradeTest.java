/*
 * Builds an in-memory Derby database from the BETA6 baseline before each test, with rows and
 * stored files that exercise the upgrade steps. It then runs DBUpdateManager over it and reads the
 * results back through the shared statement. The data holds two users with one name, one of them a
 * directory user, an external guest, and three versions of one item whose newest has no stored
 * file. One test checks the upgraded rows and files; the other makes a later step fail and checks
 * that the database is still at BETA6.
 */
package com.dorrinia.workspace.upgrade.db;

import static org.junit.Assert.*;

import com.dorrinia.workspace.db.DatabaseVersion;
import com.dorrinia.workspace.db.DbType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Upgrades an embedded Derby database created from the BETA6 baseline.
 */
public class DerbyUpgradeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dataDir;
    private Connection connection;
    private Statement st;

    @Before
    public void createBeta6() throws Exception {
        dataDir = tmp.newFolder("data");
        // Derby writes its log into the data folder of the test.
        System.setProperty("derby.stream.error.file", new File(dataDir, "derby.log").getPath());
        // The in-memory database is named after the temporary folder, so each test gets a new,
        // empty one.
        connection = DriverManager.getConnection("jdbc:derby:memory:" + tmp.getRoot().getName() + ";create=true");
        st = connection.createStatement();
        // another FULL_NAME column, ahead of the one in USERS in the catalog
        st.executeUpdate("create table app.contacts (full_name varchar(255))");
        // Applies the baseline script, which leaves the schema at BETA6.
        new DBScriptUpdater("baseline_derby.sql").performUpgrade(connection);
        // Users 1 and 2 share user name and full name; the password of user 2 marks it as a
        // directory user.
        st.executeUpdate("insert into app.users (id, user_name, full_name, password) values "
                + "(1, 'jdoe', 'John Doe', 'x'), (2, 'jdoe', 'John Doe', 'LDAP:cn=jdoe'), (3, 'externalguest', 'Ext', 'x')");
        st.executeUpdate("insert into app.items (id, type, created_ts, updated_ts) values (1, 'file', current_timestamp, current_timestamp)");
        // versions 1.0 and 1.1 hold the same bytes; 2.0, the current one, has lost its file
        st.executeUpdate("insert into app.files (id, item_id, major_version, minor_version, size, is_current, created_ts) values "
                + "(10, 1, 1, 0, 1, 0, current_timestamp), (110, 1, 1, 1, 1, 0, current_timestamp), (12, 1, 2, 0, 1, 1, current_timestamp)");
        writeFile(10, "A");
        writeFile(110, "A");
    }

    @After
    public void close() throws Exception {
        connection.close();
    }

    private void writeFile(long id, String content) throws Exception {
        // Files sit under files/<id % 100>/<id>: 10 goes to files/10/10 and 110 to files/10/110,
        // in the same folder.
        File file = new File(dataDir, "files/" + id % 100 + "/" + id);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private void upgrade() throws Exception {
        // Points the upgrade at the data folder and its files subfolder, for Derby and schema app.
        DbUpgradeConfig config = new DbUpgradeConfig(dataDir.getPath(), "files", DbType.DERBY, "app");
        new DBUpdateManager(connection, config).upgradeDatabase();
    }

    /**
     * Joins columns with ',' and rows with ';', as in "1,jdoe_1,John Doe_1;2,jdoe,John Doe".
     */
    private String query(String sql) throws SQLException {
        StringBuilder result = new StringBuilder();
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    result.append(i > 1 ? "," : result.length() > 0 ? ";" : "").append(rs.getString(i));
                }
            }
        }
        return result.toString();
    }

    @Test
    public void upgradesBeta6ToLatest() throws Exception {
        upgrade();
        assertEquals(DatabaseVersion.latestVersion().name(), query("select version from app.version"));
        // duplicate names: the directory user keeps the name
        assertEquals("1,jdoe_1,John Doe_1;2,jdoe,John Doe;3,externalguest,Ext;4,externalguest_1,Guest",
                query("select id, user_name, full_name from app.users order by id"));
        // The guest added by the upgrade, id 4, is enabled, has admin role None and has is_deleted
        // set to 1.
        assertEquals("1,None,1", query("select is_enabled, admin_role, is_deleted from app.users_base where id = 4"));
        // 1.1 shares the data of 1.0 and its own file is gone; 2.0 had no file and was removed
        assertEquals("10,10,1;110,10,2", query("select id, file_data_id, version from app.files order by id"));
        assertEquals("10," + org.apache.commons.codec.digest.DigestUtils.sha1Hex("A"), query("select id, hash from app.file_data"));
        assertFalse(new File(dataDir, "files/10/110").exists());
        assertTrue(new File(dataDir, "files/10/10").exists());
        // The item now points at version 1.1, the newest one left.
        assertEquals("110", query("select file_id from app.items"));
        // full names are no longer unique; the MySQL-only steps were skipped
        st.executeUpdate("insert into app.users (id, user_name, full_name) values (9, 'jd', 'John Doe')");
        assertEquals("", query("select tablename from sys.systables where tablename in ('FILESTORE_JOURNAL', 'SUBSCRIPTION')"));
    }

    @Test
    public void failingStepRollsBackEveryStep() throws Exception {
        // a current file of a missing item makes the duplicates step fail, after the groups step ran
        st.executeUpdate("insert into app.files (id, item_id, major_version, minor_version, size, is_current, created_ts) values (13, 99, 1, 0, 1, 1, current_timestamp)");
        try {
            upgrade();
            fail();
        } catch (SQLException expected) {
            // The failure names the update of the items table.
            assertTrue(expected.getMessage().contains("Couldn't update app.items"));
        }
        // Version, tables and user names are as they were before the upgrade, so no earlier step
        // was kept.
        assertEquals("BETA6", query("select version from app.version"));
        assertEquals("", query("select tablename from sys.systables where tablename = 'USERS_BASE'"));
        assertEquals("jdoe;jdoe", query("select user_name from app.users where id < 3 order by id"));
    }
}
