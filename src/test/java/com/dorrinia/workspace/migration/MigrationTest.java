/*
 * Drives the Migration.* admin calls through one TestServer shared by every test, with the admin
 * client and the Database as shared static state. Exports run in the background, so the export
 * helper starts one and polls Migration.getStatus until backupInProgress clears, then finds the
 * new archive by comparing the export directory before and after. Because the database is shared,
 * a test that adds users the export refuses deletes them again, and tests that start exports wait
 * for them to end. Migration.set also turns on a redirect of GET requests to a hosted address,
 * which is checked with a plain client.
 */
package com.dorrinia.workspace.migration;

import static org.junit.Assert.*;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.TestServer;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.backup.BackupService;
import com.dorrinia.workspace.backup.BackupServiceTest;
import com.dorrinia.workspace.backup.LocalBackupService;
import com.dorrinia.workspace.backup.Scheduler;
import com.dorrinia.workspace.login.AdminRole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Migration.* admin calls and the redirect of a migrated server.
 */
public class MigrationTest {

    /**
     * Started once in start and stopped in stop; every test shares it.
     */
    private static TestServer server;
    private static TestServer.Client admin;
    private static Database db;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start();
        admin = server.admin();
        db = server.getInstance(Database.class);
        // every user needs an address of its own, the built-in guest too
        update(null, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Saves the user when not null and gives every user without an address one of its own. */
    private static void update(User user, String domain) {
        Session session = db.getFreshSession();
        session.beginTransaction();
        if (user != null) {
            // A saved user gets its user name as full name, is enabled and has no admin role; the
            // address the caller set is kept.
            user.setFullName(user.getUserName());
            user.setDomainName(domain);
            user.setEnabled(true);
            user.setAdminRoleEnum(AdminRole.NONE);
            session.save(user);
        } else {
            // Sets each user's address to its user name at example.org and overwrites any address
            // it had, so no two users share one.
            for (Object o : session.createCriteria(User.class).list()) {
                User u = (User) o;
                u.setEmailAddress(u.getUserName() + "@example.org");
            }
        }
        db.commitTransaction();
    }

    private static User user(String name, String email) {
        User user = new User();
        user.setUserName(name);
        user.setEmailAddress(email);
        return user;
    }

    private static JSONObject status() throws Exception {
        return admin.result("Migration.getStatus", null).getJSONObject("status");
    }

    /** Runs an export and waits for its end; returns the new archive. */
    private static File export(String type) throws Exception {
        File dir = new File(admin.result("Migration.get", null).getString("exportPath"));
        // Names present before the export; they are removed below so only the new archive is left.
        List<String> before = List.of(dir.list());
        // An accepted export answers with an empty result object; a refused one carries
        // notReadyUsers instead.
        assertEquals(0, admin.result("Migration.export", new JSONObject().put("password", "Secret-1").put("type", type)).length());
        // Polls at most 300 times at 100 ms, about 30 seconds; if the flag is still set after
        // that, the check for exactly one new file decides.
        for (int i = 0; i < 300 && status().getBoolean("backupInProgress"); i++) {
            Thread.sleep(100);
        }
        List<String> names = new ArrayList<>(List.of(dir.list()));
        names.removeAll(before);
        assertEquals(1, names.size());
        return new File(dir, names.get(0));
    }

    @Test
    public void getAndSetKeepThePasswordOutOfTheLog() throws Exception {
        File dir = new File(server.getHome(), "exports");
        dir.mkdirs();
        // stderr is captured to check what the call logs: the tenant id appears and the password
        // does not. It is restored in finally even if the call fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            admin.result("Migration.set", new JSONObject().put("exportPath", dir.getPath()).put("tenantId", "acme")
                    .put("redirectEnabled", false).put("password", "Pw-in-call"));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("acme"));
        assertFalse(log.toString().contains("Pw-in-call"));
        JSONObject get = admin.result("Migration.get", null);
        assertEquals(dir.getPath(), get.getString("exportPath"));
        assertEquals("acme", get.getString("tenantId"));
        assertFalse(get.getBoolean("redirectEnabled"));
        assertFalse(status().getBoolean("backupInProgress"));
    }

    @Test
    public void exportWithPassword() throws Exception {
        update(user("u1", null), null);
        update(user("u2", "same@example.org"), null);
        update(user("u3", "same@example.org"), null);
        // A string of 191 '\0' chars turned into 191 'a's, reported as toolongemail; u1 has no
        // address, and u2 and u3 share one.
        update(user("u4", new String(new char[191]).replace('\0', 'a')), null);
        JSONArray notReady = admin.result("Migration.export", new JSONObject().put("password", "Secret-1")).getJSONArray("notReadyUsers");
        List<String> reasons = new ArrayList<>();
        for (int i = 0; i < notReady.length(); i++) {
            reasons.add(notReady.getJSONObject(i).getString("userName") + " " + notReady.getJSONObject(i).getString("reason"));
        }
        // Sorted because the order of notReadyUsers is not asserted.
        reasons.sort(null);
        assertEquals("[u1 emptymail, u2 multimail, u3 multimail, u4 toolongemail]", reasons.toString());
        assertFalse(status().getBoolean("backupInProgress")); // nothing started

        Session session = db.getFreshSession();
        session.beginTransaction();
        // Removes the refused users so the next export can start.
        session.createQuery("delete from User where userName in ('u1', 'u2', 'u3', 'u4')").executeUpdate();
        db.commitTransaction();
        User other = user("other", "other@example.org");
        update(other, "other.example");
        long id = BackupServiceTest.addFile(server, "full");
        // A one-character password together with type FULL is answered with an INVALID_PARAMETERS
        // error, not with a started export.
        assertEquals("INVALID_PARAMETERS", admin.call("Migration.export", new JSONObject().put("password", "x").put("type", "FULL"))
                .getJSONObject("error").getString("code"));
        File zip = export("MIGRATE_FULL");

        assertTrue(zip.getName().startsWith("migration_full_"));
        assertEquals(100, status().getInt("percents"));
        assertEquals("backupStatusSuccessful", status().getString("lastBackupStatus"));
        // After the export, the other user is disabled.
        assertFalse(((User) db.getFreshSession().get(User.class, other.getId())).isEnabled());
        // Stored files sit under data/files/<id % 100>/<id>; for id 1234 that is
        // data/files/34/1234. The entry opens with the export password.
        assertEquals("full", read(zip, "data/files/" + id % 100 + "/" + id, "Secret-1"));
        // Opening an entry with no password or with a wrong one throws ZipException.
        for (String password : new String[] {null, "wrong"}) {
            try {
                read(zip, "workspace.properties", password);
                fail("opened with " + password);
            } catch (ZipException expected) {
            }
        }

        long newer = BackupServiceTest.addFile(server, "newer");
        List<String> files = new ArrayList<>();
        // Of the stored files, the differential export holds only the one added after the full
        // export.
        for (FileHeader header : new ZipFile(export("MIGRATE_DIFFERENTIAL")).getFileHeaders()) {
            if (header.getFileName().startsWith("data/files/") && !header.isDirectory()) {
                files.add(header.getFileName());
            }
        }
        assertEquals(List.of("data/files/" + newer % 100 + "/" + newer), files);
    }

    private static String read(File zip, String name, String password) throws Exception {
        ZipFile file = password == null ? new ZipFile(zip) : new ZipFile(zip, password.toCharArray());
        try (InputStream in = file.getInputStream(file.getFileHeader(name))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void secondExportWhileOneRunsIsRefused() throws Exception {
        JSONObject params = new JSONObject().put("password", "Secret-1");
        // Two exports run at once, one on the common pool and one here. Exactly one answer says
        // the migration is already running and one has an empty result. split with limit -1 counts
        // the occurrences: one occurrence gives two pieces.
        CompletableFuture<JSONObject> first = CompletableFuture.supplyAsync(() -> call(params));
        JSONObject second = call(params);
        String answers = first.get().toString() + second;
        assertEquals(1, answers.split("Migration is already running", -1).length - 1);
        assertTrue(answers.contains("\"result\":{}"));
        // Waits for the accepted export to end so later tests start with none running.
        while (status().getBoolean("backupInProgress")) {
            Thread.sleep(100);
        }
    }

    @Test
    public void exportThatFailsToStartIsNotRunning() throws Exception {
        // Reads the private scheduler of the LocalBackupService by reflection; while it is
        // stopped, the export cannot start.
        Field field = LocalBackupService.class.getDeclaredField("scheduler");
        field.setAccessible(true);
        Scheduler scheduler = (Scheduler) field.get(server.getInstance(BackupService.class));
        scheduler.stop();
        try {
            assertTrue(admin.call("Migration.export", new JSONObject().put("password", "Secret-1")).has("error"));
        } finally {
            // Restarted in finally so later tests can export even if the assertion fails.
            scheduler.start();
        }
        // A failed start leaves no export marked as running, and a new export works afterwards.
        assertFalse(status().getBoolean("backupInProgress"));
        export("MIGRATE_FULL");
    }

    /**
     * Wraps checked exceptions so the call fits the Supplier passed to supplyAsync.
     */
    private static JSONObject call(JSONObject params) {
        try {
            return admin.call("Migration.export", params);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void redirectOfAMigratedServer() throws Exception {
        TestServer.Client client = server.client();
        // With the redirect on, a GET under /workspace answers 302 to the hosted address for
        // tenant acme and keeps the path and the still-encoded query. A POST gets 404, and /admin
        // and /assets are not redirected.
        admin.result("Migration.set", new JSONObject().put("tenantId", "acme").put("redirectEnabled", true));
        try {
            HttpURLConnection get = client.send("GET", "/workspace/page?item=7&x=y%26z", null);
            assertEquals(302, get.getResponseCode());
            assertEquals("https://samepage.io/acme/workspace/page?item=7&x=y%26z", get.getHeaderField("Location"));
            assertEquals(404, client.send("POST", "/workspace/page", new byte[0]).getResponseCode());
            assertNotEquals(302, client.send("GET", "/admin", null).getResponseCode());
            assertNotEquals(302, client.send("GET", "/assets/app.js", null).getResponseCode());
        } finally {
            // Switched off in finally so the other tests see no redirect.
            admin.result("Migration.set", new JSONObject().put("redirectEnabled", false));
        }
        assertNotEquals(302, client.send("GET", "/workspace/page", null).getResponseCode());
    }
}
