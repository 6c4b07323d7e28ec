/*
 * Runs the admin Migration.export against a server whose home is set up for an in-memory
 * directory, then polls Migration.getStatus until the backup ends. Export must report no
 * notReadyUsers once every user has an address. Afterwards, an imported user the directory still
 * holds stays enabled and takes its directory full name. One the directory no longer holds is
 * disabled, and exactly one file lands in the migration folder.
 */
package com.dorrinia.workspace.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.TestServer;
import com.dorrinia.workspace.User;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The full synchronization that the migration export runs before its backup.
 */
public class DirectoryMigrationTest {

    @Test
    public void exportDisablesUsersTheDirectoryNoLongerHoldsThenBacksUp() throws Exception {
        InMemoryDirectoryServer ldap = DirectorySyncTest.startLdap();
        DirectorySyncTest.entry(ldap, "alice", "user", DirectorySyncTest.OLD, "displayName", "Alice Dir");
        File home = Files.createTempDirectory("migration").toFile();
        // The directory settings are written into the home before the server starts on it.
        DirectorySyncTest.configure(new Configuration(home), ldap.getListenPort());
        TestServer server = TestServer.start(home);
        try {
            // admin() creates the administrator account, which is among the users that get an
            // address below.
            TestServer.Client admin = server.admin();
            Database database = server.getInstance(Database.class);
            // The export needs a unique address for every user.
            Session session = database.getFreshSession();
            session.beginTransaction();
            for (Object user : session.createCriteria(User.class).list()) {
                ((User) user).setEmailAddress(((User) user).getUserName() + "@example.com");
            }
            database.commitTransaction();
            // Both users are saved as imported; the directory has an entry for alice and none for
            // gone.
            for (String name : new String[] {"alice", "gone"}) {
                User user = new User();
                user.setEmailAddress(name + "@example.com");
                DirectorySyncTest.local(database, user, name, true);
            }

            assertFalse(admin.result("Migration.export", new JSONObject().put("password", "pw")).has("notReadyUsers"));
            JSONObject status = null;
            // Polls up to 300 times at 100 ms, about 30 seconds; status keeps the last answer for
            // the checks below even on a timeout.
            for (int i = 0; i < 300; i++) {
                status = admin.result("Migration.getStatus", null).getJSONObject("status");
                if (!status.getBoolean("backupInProgress")) {
                    break;
                }
                Thread.sleep(100);
            }
            assertEquals("backupStatusSuccessful", status.getString("lastBackupStatus"));
            // A finished export reports its progress as 100 percent.
            assertEquals(100.0, status.getDouble("percents"), 0.001);
            assertTrue(DirectorySyncTest.load(database, User.class, "alice").isEnabled());
            assertFalse(DirectorySyncTest.load(database, User.class, "gone").isEnabled());
            assertEquals("Alice Dir", DirectorySyncTest.load(database, User.class, "alice").getFullName());
            // The export leaves exactly one file in the migration folder.
            assertEquals(1, new File(home, "migration").list().length);
        } finally {
            server.stop();
            ldap.shutDown(true);
            FileUtils.deleteQuietly(home);
        }
    }
}
