/*
 * Runs full, differential, mirror and migration backups through the LocalBackupService of one
 * embedded server, with GreenMail catching the notification mails. start sets the mail and backup
 * settings and writes license, certificate and picture files once. clean empties the backup
 * directory and the mailboxes before each test. Most runs go through run, which blocks on the
 * semaphore that CALLBACK's done releases, so a test continues only after its backup ends.
 * Reflection reaches the service's task map and scheduler, so a scheduled run can be started
 * without waiting for the clock.
 */
package com.dorrinia.workspace.backup;

import static org.junit.Assert.*;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.FileData;
import com.dorrinia.workspace.ProgressCallback;
import com.dorrinia.workspace.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scheduled, differential and mirror backups, rotation and failures, on a running server.
 */
public class BackupServiceTest {

    private static GreenMail mail;
    private static TestServer server;
    private static Configuration conf;
    /**
     * Held as the concrete class so tests can use backupInProgress, doBackup and its private
     * fields.
     */
    private static LocalBackupService service;
    /**
     * Read from the configured BackupPath once; tests that change BackupPath set it back to this
     * path.
     */
    private static File backupDir;
    /** Released by done() of each run started with it. */
    private static final Semaphore done = new Semaphore(0);
    /**
     * Ignores progress and reports the end of each run, successful or not, through done.
     */
    private static final ProgressCallback CALLBACK = new ProgressCallback() {
        public void start() {}
        public void progress(double percent) {}
        public void done() { done.release(); }
    };

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 with dynamicPort lets GreenMail pick a free SMTP port, which is then written into
        // the Email settings.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        mail.start();
        server = TestServer.start();
        conf = server.getInstance(Configuration.class);
        service = (LocalBackupService) server.getInstance(BackupService.class);
        conf.setProperty("Email", "SmtpHost", "127.0.0.1");
        conf.setProperty("Email", "SmtpPort", String.valueOf(mail.getSmtp().getPort()));
        conf.setProperty("Backup", "NotificationEmailAddress", "admin@example.org");
        backupDir = new File(conf.getProperty("Backup", "BackupPath"));
        // Files kept outside the database that a full backup must carry; the file under the
        // picture cache is there to check that cache folders are left out.
        FileUtils.write(new File(conf.getLicenseDirectory(), "license.key"), "key", StandardCharsets.UTF_8);
        FileUtils.write(new File(conf.getCertDirectory(), "server.crt"), "crt", StandardCharsets.UTF_8);
        FileUtils.write(new File(conf.getDataDirectory(), "user-pictures/7.png"), "png", StandardCharsets.UTF_8);
        FileUtils.write(new File(conf.getDataDirectory(), "user-pictures/cache/7-32.png"), "png", StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        mail.stop();
    }

    @Before
    public void clean() throws Exception {
        // Tests count the zip files in the backup directory, so leftovers from an earlier test
        // would break those counts.
        FileUtils.cleanDirectory(backupDir);
        mail.purgeEmailFromAllMailboxes();
    }

    /** Adds a stored file (a file_data row and its bytes) as the file store keeps it; returns its id. */
    public static long addFile(TestServer server, String content) throws Exception {
        Database db = server.getInstance(Database.class);
        Session session = db.getFreshSession();
        session.beginTransaction();
        FileData data = new FileData();
        data.setSize(content.length());
        data.setHash(content);
        session.save(data);
        db.commitTransaction();
        // The id is read after the commit, once the save has assigned it.
        long id = data.getId();
        // Bytes go under files/<id mod 100>/<id>; for example, id 1234 lands in files/34/1234.
        File file = new File(server.getInstance(Configuration.class).getDataDirectory(), "files/" + id % 100 + "/" + id);
        FileUtils.write(file, content, StandardCharsets.UTF_8);
        return id;
    }

    private static void run(BackupType type) throws Exception {
        Thread.sleep(1100); // backup names have a resolution of one second
        service.start(type, CALLBACK);
        // Waits up to 30 seconds for done and fails on a timeout; each call consumes one release.
        assertTrue(done.tryAcquire(30, TimeUnit.SECONDS));
    }

    private static List<String> entries(String prefix) throws Exception {
        // Exactly one zip must start with the prefix; the tests pass F after a full run, D after a
        // differential and C after a mirror.
        File[] zips = backupDir.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".zip"));
        assertEquals(1, zips.length);
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    private static String mailSubject() throws Exception {
        // Waits up to five seconds for one mail and checks that it went to the
        // NotificationEmailAddress set in start.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals("admin@example.org", messages[0].getAllRecipients()[0].toString());
        return messages[0].getSubject();
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not inherited.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fullBackupAtTheScheduledMinute() throws Exception {
        ((java.util.Map<?, ?>) field(service, "instances")).clear(); // as at start: no task made yet
        long id = addFile(server, "full");
        ZonedDateTime next = ZonedDateTime.now().plusMinutes(2).truncatedTo(ChronoUnit.MINUTES); // not reached during the test
        // Encodes the schedule as day of week plus seconds since midnight; for example, 14:30 on a
        // Monday gives MONDAY,52200.
        String day = next.getDayOfWeek() + "," + next.toLocalTime().toSecondOfDay();
        // Two entries share the minute, one FULL ending in true and one MIRROR ending in false;
        // only one task is expected once backups are enabled.
        conf.setProperty("Backup", "Schedules", "on:FULL," + day + ",true;off:MIRROR," + day + ",false");
        Scheduler scheduler = (Scheduler) field(service, "scheduler");
        List<String> ids = (List<String>) field(scheduler, "ids");
        conf.setProperty("Backup", "Enabled", "false");
        service.notifyConfigurationChange();
        // While backups are disabled, no schedule is registered, not even for the entry marked
        // true.
        assertEquals(0, ids.size());

        conf.setProperty("Backup", "Enabled", "true");
        service.notifyConfigurationChange();
        // Enabling registers only the FULL entry marked true.
        assertEquals(1, ids.size());
        SchedulingPattern pattern = scheduler.getSchedulingPattern(ids.get(0));
        // The pattern matches the scheduled minute but not the next one, so the task does not fire
        // every minute.
        assertTrue(pattern.match(next.toInstant().toEpochMilli()));
        assertFalse(pattern.match(next.plusMinutes(1).toInstant().toEpochMilli()));
        // what cron4j starts at that minute
        scheduler.launch(scheduler.getTask(ids.get(0))).join();
        // Disabling again removes the schedule, so cron4j cannot start the task a second time when
        // the real minute arrives.
        conf.setProperty("Backup", "Enabled", "false");
        service.notifyConfigurationChange();

        // The full zip must hold the configuration, database properties, stored file, certificate,
        // license and picture under their folders.
        List<String> names = entries("F");
        for (String name : new String[] {"workspace.properties", "data/db/service.properties", "data/files/" + id % 100 + "/" + id,
                "cert/server.crt", "license/license.key", "data/user-pictures/7.png"}) {
            assertTrue(name, names.contains(name));
        }
        // No entry path may contain cache, so the picture cache folder is skipped.
        assertFalse(names.toString().contains("cache"));
        assertEquals("SUCCESSFUL", conf.getProperty("Backup", "LastBackupStatus"));
        // LastBackupFileID equals the id of the file added at the start of this test.
        assertEquals(String.valueOf(id), conf.getProperty("Backup", "LastBackupFileID"));
        assertEquals("Backup finished successfully", mailSubject());
        // a manual run of the scheduled type reports to its own callback
        run(BackupType.FULL);
    }

    @Test
    public void differentialRotationAndMirror() throws Exception {
        // With RotationLimit 1, a second differential replaces the first and a new full removes
        // the older full together with its differential; the finally sets 7 back for the other
        // tests.
        conf.setProperty("Backup", "RotationLimit", "1");
        try {
            long old = addFile(server, "old");
            run(BackupType.FULL);
            long added = addFile(server, "added");
            run(BackupType.DIFFERENTIAL);
            List<String> names = entries("D");
            assertTrue(names.contains("data/files/" + added % 100 + "/" + added));
            // The differential holds only files added after the last full, so the earlier file is
            // absent.
            assertFalse(names.contains("data/files/" + old % 100 + "/" + old));
            run(BackupType.DIFFERENTIAL);
            entries("D"); // only the newest differential is kept
            String[] before = backupDir.list();
            run(BackupType.FULL);
            String[] after = backupDir.list();
            // Only the new full remains, and its name matches neither of the two files listed
            // before it.
            assertEquals(1, after.length); // the older full and differential are rotated out
            assertFalse(before[0].equals(after[0]) || before[1].equals(after[0]));
            run(BackupType.MIRROR);
            // A mirror holds every stored file, including the one already in the full, and sits
            // beside the full without rotating it out.
            assertTrue(entries("C").contains("data/files/" + old % 100 + "/" + old));
            assertEquals(2, backupDir.list().length);
        } finally {
            conf.setProperty("Backup", "RotationLimit", "7");
        }
    }

    @Test
    public void failedBackupLeavesNoPartFile() throws Exception {
        File plain = new File(server.getHome(), "plain");
        FileUtils.write(plain, "x", StandardCharsets.UTF_8);
        // BackupPath under a plain file cannot be created as a directory, so the run fails.
        conf.setProperty("Backup", "BackupPath", new File(plain, "backup").getPath());
        try {
            run(BackupType.FULL);
        } finally {
            conf.setProperty("Backup", "BackupPath", backupDir.getPath());
        }
        assertEquals("FAILED", conf.getProperty("Backup", "LastBackupStatus"));
        // No .part file may be left anywhere under the home after the failure.
        assertTrue(FileUtils.listFiles(server.getHome(), new String[] {"part"}, true).isEmpty());
        assertEquals("Backup failed", mailSubject());
    }

    @Test
    public void migrationBackupWithoutPasswordIsNotEncrypted() throws Exception {
        // A migration run writes into the migration folder of the home, not into BackupPath.
        run(BackupType.MIGRATE_FULL);
        File[] zips = new File(server.getHome(), "migration").listFiles();
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            // Reading workspace.properties straight from the ZipFile shows the zip was written
            // without a password.
            assertTrue(new String(zip.getInputStream(zip.getEntry("workspace.properties")).readAllBytes(), StandardCharsets.UTF_8)
                    .contains("Backup.BackupPath="));
        }
    }

    @Test
    public void overlappingRunIsSkipped() throws Exception {
        // Marks a run as already going, so this call must return without writing a backup.
        service.backupInProgress = true;
        try {
            service.doBackup(BackupType.FULL, null, CALLBACK);
        } finally {
            service.backupInProgress = false;
        }
        // tryAcquire does not wait, so done must already have been released inside doBackup.
        assertTrue(done.tryAcquire()); // done() even so
        assertEquals(0, backupDir.list().length);
    }
}
