/*
 * Backs up the configuration file, a Derby database snapshot, stored files, certificates, the
 * license key and user pictures into one ZIP archive through TrueZIP, either on cron schedules or
 * on demand. init starts the scheduler and builds schedules from configuration,
 * notifyConfigurationChange rebuilds them, and getTask hands the scheduler a Task whose execute
 * calls doBackup. doBackup lets only one run proceed at a time through the backupInProgress flag.
 * It writes everything into a .part archive, unmounts it and renames it to .zip, then records
 * status, elapsed time and the last file ID in the configuration and rotates old archives. Each
 * property is read and written in the "Backup" section, or in "Migration" for migration types.
 */
package com.dorrinia.workspace.backup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.FileData;
import com.dorrinia.workspace.PasswordScrambler;
import com.dorrinia.workspace.ProgressCallback;
import com.dorrinia.workspace.Utf8ZipDriver;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.migration.CryptoUtf8ZipDriver;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsOutputOption;
import de.schlichtherle.truezip.fs.FsSyncWarningException;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;
import it.sauronsoftware.cron4j.TaskExecutor;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Provider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;
import org.hibernate.jdbc.Work;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;

/**
 * Local backup service. It performs scheduled and on-demand backups of the configuration,
 * database, files, certificates, license and user pictures into a ZIP archive in the configured backup path.
 * Migration backups are encrypted by the export password.
 * 
 * The backup process creates these archives in following way: 
 * - a .part file is mounted in TrueZIP file system and all data are copied into it. 
 * - the file is then unmounted and renamed to .zip.
 */
@Singleton
public class LocalBackupService implements BackupService {    
    
    /**
     * Property keys inside a configuration section; getDefaultConfiguration writes the same keys
     * as string literals, so a renamed constant must be changed there too.
     */
    public static final String CNF_BACKUP_TABLE = "Backup";
    public static final String CNF_BACKUP_PATH = "BackupPath";
    public static final String CNF_LAST_BACKUP_STATUS = "LastBackupStatus";
    public static final String CNF_ELAPSED_TIME = "ElapsedTime";    
    public static final String CNF_ENABLED = "Enabled";
    public static final String CNF_ROTATION_LIMIT = "RotationLimit";    
    public static final String CNF_NETWORK_DISK_USERNAME = "NetworkDiskUserName";
    public static final String CNF_NETWORK_DISK_PASSWORD = "NetworkDiskPassword";
    public static final String CNF_NOTIFICATION_EMAIL_ADDRESS = "NotificationEmailAddress";    
    public static final String CNF_LAST_BACKUP_FILE_ID = "LastBackupFileID";
    
    /**
     * Claimed inside synchronized(this) in doBackup and cleared in its finally block; volatile so
     * getters and the next run on another thread see the latest value.
     */
    volatile boolean backupInProgress;
    /**
     * Progress from 0 to 100, written by the backup thread and read through getPercents.
     */
    volatile int percents;
    private Scheduler scheduler;
    /**
     * Holds the construction time until the first run resets it in doBackup.
     */
    private volatile long startTime = System.currentTimeMillis();
    /**
     * Set once by shutdown. doBackup checks it only after the archive has been renamed, and then
     * throws so the run takes the failure branch.
     */
    private volatile boolean shutdownRequest = false;
    private final Provider<BackupNotificator> backupNotificatorProvider;
    /**
     * One scheduled Task per backup type, created lazily and reused each time schedules are rebuilt.
     */
    private final EnumMap<BackupType, Task> instances = new EnumMap<>(BackupType.class);
    private final Database database;
    private final Configuration configuration;
    /**
     * Type of the latest run that got past the in-progress check; MIRROR until then.
     */
    private BackupType backupType = BackupType.MIRROR;
    /**
     * Read by doBackup only for migration types; null or empty leaves the migration archive
     * unencrypted.
     */
    private String exportPassword;
    
    
    /**
     * Creates a new instance of BackupService
     */
    @Inject
    public LocalBackupService(Provider<BackupNotificator> backupNotificatorProvider, Database database, Configuration configuration) {
        LogService.backupDebugLogger().debug("Backup service started");
        this.backupNotificatorProvider = backupNotificatorProvider;
        this.database = database;
        this.configuration = configuration;
        this.backupInProgress = false;
        this.percents = 0;
        // The scheduler is only created here; init starts it.
        this.scheduler = new Scheduler();
    }
    
    /*
     * Start service
     */
    @Override
    @PostConstruct
    public void init() {
        scheduler.start();
        // Builds the initial schedules from the configuration once the scheduler is running.
        notifyConfigurationChange();
        LogService.mainLogger().info("Backup service started.");
    }    

    /*
     * Shutdown service
     */
    @Override
    @PreDestroy
    public void shutdown() {
        // Set before stopping so a run that is still finishing sees the request at its final
        // check.
        shutdownRequest = true;
        LogService.backupDebugLogger().debug("Backup service shutdown");
        if (scheduler.isStarted()) {
            // Exceptions from stopping one executor are swallowed, so the rest are still stopped
            // and the scheduler itself is stopped.
            for (TaskExecutor te : scheduler.getExecutingTasks()) {
                try {
                    te.stop();
                } catch (Exception e) {}
            }
            scheduler.stop();
        }
        LogService.mainLogger().info("Backup Service stopped.");
    }

    /*
     * Start time of last backup, or creation time of the service if no backup was started
     */
    @Override
    public long getStartTime() {
        return startTime;
    }

    /*
     * Return how much percents is already backed up 
     */
    @Override
    public int getPercents() {
        return percents;
    }    
    
    
    /*
     * return if backup is in progress or not
     */
    @Override
    public boolean isBackupInProgress() {
        return backupInProgress;
    }
    
    @Override
    public synchronized void notifyConfigurationChange() {
        // Existing schedules are dropped first, so a rebuilt list never adds to the old one, and a
        // disabled service keeps none.
        scheduler.descheduleAll();
        LogService.backupDebugLogger().debug("All scheduled backups have been descheduled.");
        // Missing or unparseable Enabled counts as false. On-demand runs through start are not
        // affected.
        if (isBackupEnabled()) {
            // schedule all new backups
            for (BackupSchedule scheduledBackup : configuration.getBackupScheduleList().getBackupSchedules().values()) {
                scheduleBackup(scheduledBackup);
            }
        }
    }

    /**
     * Synchronized so two callers cannot create two Tasks for one type. A run with a callback gets
     * a Task of its own, so the callback of a cached Task never stands in for it.
     */
    private synchronized Task getTask(final BackupType type, final ProgressCallback callback) {
        // Runs without a callback share one cached Task per type. A run with a callback always
        // gets a new Task that is never cached.
        Task instance = callback == null ? instances.get(type) : null;
        if (instance == null) {
            // The anonymous task captures type and callback and passes the scheduler's execution
            // context on to doBackup.
            instance = new StopableTask() {

                @Override
                public void execute(TaskExecutionContext tec) throws RuntimeException {
                    doBackup(type, tec, callback);
                }
            };
            // Only callback-free Tasks are cached.
            if (callback == null) instances.put(type, instance);
        }
        return instance;
    }    
    
    private void scheduleBackup(BackupSchedule backupSchedule) {
        if (backupSchedule.isEnabled()) {
            // getTime is in seconds, so 9000 gives hours 2 and minutes 30, and the pattern below
            // reads "30 2 * * d".
            int hours = backupSchedule.getTime() / 3600;
            int minutes = backupSchedule.getTime() % 3600 / 60;
            // adapt day to cron pattern
            int dayOfWeek = (backupSchedule.getDay().ordinal() + 1) % 7;
            String cronPattern = minutes + " " + hours + " * * " + dayOfWeek;
            // Schedules of the same type share the cached Task.
            scheduler.schedule(cronPattern, getTask(backupSchedule.getType(), null));
            LogService.backupDebugLogger().debug("{} backup scheduled, cron pattern \"{}\"", backupSchedule.getType(), cronPattern);
        }
    }

    /**
     * Needs to be set before a migration run starts, since doBackup reads it while configuring
     * TrueZIP.
     */
    public void setExportPassword(String exportPassword) {
        this.exportPassword = exportPassword;
    }

    public String getExportPassword() {
        return exportPassword;
    }    
    
    /**
     * Runs one complete backup of the given type on the calling thread; tec must not be null,
     * since backupFiles polls it.
     */
    public void doBackup(BackupType backupType, TaskExecutionContext tec, ProgressCallback callback) {
        // A second run is skipped while another backup is in progress. The check and the claim
        // are one step, so of two runs started at once only one goes on.
        synchronized (this) {
            if (backupInProgress) {
                // A skipped run still calls start and done, so a waiting caller always sees a
                // finished cycle.
                if (callback != null) { callback.start(); callback.done(); }
                return; // Overlapping backups are skipped
            }
            backupInProgress = true;
        }
        if (callback != null) callback.start();
        
        // Recorded before any work, so getLastBackupType reports a run even if it fails.
        this.backupType = backupType;
        
        LogService.mainLogger().info("Backup task ({}) started", backupType);

        // Prepare options for TrueZip file system
        TConfig config = TConfig.push();
            // All mounted ZIP files should automatically grow.
            config.setOutputPreferences(config.getOutputPreferences().set(FsOutputOption.GROW));
            // Encrypt migration archive.
	    if (backupType.isMigrationType() && ! StringUtils.isEmpty(getExportPassword())) {
            LogService.backupDebugLogger().debug("Using ZIP encryption");
                // Any path ending in "part" is treated as an archive handled by the crypto driver;
                // ENCRYPT then applies to the entries written into it.
                config.setArchiveDetector(new TArchiveDetector("part", new CryptoUtf8ZipDriver(getExportPassword())));
                config.setOutputPreferences(config.getOutputPreferences().set(FsOutputOption.ENCRYPT));
            } else {
                // Plain UTF-8 ZIP driver for every other case.
                config.setArchiveDetector(new TArchiveDetector("part", new Utf8ZipDriver()));
            }

        // File names
        String zipBaseName = backupType.prefix() + DateHelper.formatISOZulu(new Date());
        // Names are the type prefix plus an ISO Zulu timestamp. Data is written to the .part
        // archive and only renamed to .zip once complete, so a .zip in the backup path is always
        // finished.
        TFile    zipFile = new TFile(getBackupPath(backupType), zipBaseName + ".zip");
        TFile zipPartFile = new TFile(getBackupPath(backupType), zipBaseName + ".part");

        //Let's start doing backup!
        try {
            
            // A FULL run with no files stores -1, so the next differential starts at ID 0 and
            // takes every file.
            long maxFileId = -1; // Stays -1 if there are no files
            percents = 0;
            // Progress and start time are reset only after the run has claimed the flag, so an
            // overlapping call leaves them untouched.
            startTime =  System.currentTimeMillis();
    
            // Prepare a temporary backup archive
            if (!zipPartFile.mkdirs()) throw new IOException(String.format("Failed to create backup file %s", zipPartFile.getAbsolutePath()));
    
            //Add config and DB with schema and data to ZIP
            backupConfig(zipPartFile);
            // The database step returns the file IDs, so it has to come before backupFiles.
            List<Long> filesIdList = backupDB(zipPartFile);
            
            // Ascending order makes the last element the highest ID and lets the progress value
            // only grow.
            Collections.sort(filesIdList);
            if (!filesIdList.isEmpty()) {
                maxFileId = filesIdList.get(filesIdList.size() - 1);
                long minFileId;
                // A differential run resumes after the ID stored by the last FULL run, e.g. stored
                // 120 gives 121. Differential runs never store an ID, so each one holds everything
                // since the last full backup. A missing value reads as 0, giving 1.
                if (backupType == BackupType.DIFFERENTIAL || backupType == BackupType.MIGRATE_DIFFERENTIAL) minFileId = getLastBackupFileId(backupType) + 1; else minFileId = 1;
                backupFiles(minFileId, maxFileId, filesIdList, zipPartFile, tec, callback); //Must be after DB backup, Add all files from DB's files table
            }
            backupCertificates(zipPartFile);
            backupLicense(zipPartFile);
            backupUserPictures(zipPartFile);
    
            // Finalize backup archive
            try { TVFS.umount(zipPartFile); } catch (FsSyncWarningException ex) { }
            // The archive is written out by the unmount (sync warnings are ignored) and then
            // renamed as a plain file; a failed rename becomes an IOException and takes the
            // failure branch.
            if (!zipPartFile.getFile().renameTo(zipFile)) throw new IOException(String.format("Failed to rename backup file %s to %s", zipPartFile.getAbsolutePath(), zipFile.getAbsolutePath()));
            
            percents =  100;
            // The final 100 is sent even when no files were copied.
            if (callback != null) callback.progress(percents);
            long endTime =  System.currentTimeMillis();
            // Checked after the rename, so a .zip may remain on disk while the run is recorded as
            // failed and no success notice is sent.
            if (shutdownRequest) throw new InterruptedException("Backup interrupted");
    
            // Update backup state in configuration
            if (backupType == BackupType.FULL || backupType == BackupType.MIGRATE_FULL) setLastBackupFileId(maxFileId, backupType);
            // Elapsed time is stored only for FULL, MIRROR and MIGRATE_FULL runs.
            if (backupType == BackupType.FULL || backupType == BackupType.MIRROR || backupType == BackupType.MIGRATE_FULL) setElapsedTime(startTime, endTime, backupType);
            // Success is written before rotation; rotation runs only for FULL and DIFFERENTIAL.
            setLastBackupStatus(LastBackupStatus.SUCCESSFUL, backupType);
            
            // Rotate old backups
            if (backupType == BackupType.FULL || backupType == BackupType.DIFFERENTIAL) rotateBackups(backupType);
            
            LogService.mainLogger().info("Backup task ({}) finished successfully", backupType);
            // Notification about success
            if (!backupType.isMigrationType()) {
                // Migration runs never send notifications, on success or on failure.
                backupNotificatorProvider.get().sendSuccess(zipFile, startTime, endTime);
            }

        } catch (Exception ex) {
            // Every failure, including the shutdown interruption, lands here and marks the section
            // FAILED.
            setLastBackupStatus(LastBackupStatus.FAILED, backupType);
            // umount ZIP files
            try {
                // The outer try catches errors other than sync warnings, so an unmount failure is
                // logged and cleanup continues.
                try { TVFS.umount(zipPartFile); } catch (FsSyncWarningException e) { }
            } catch (Exception e) {
                LogService.mainLogger().warn("Failed to umount backup ZIP file", e);
            }
            // Removes the unfinished .part archive; a failure is only logged.
            try { zipPartFile.rm_r(); } catch (IOException e) {
                    LogService.mainLogger().warn(String.format("Cleaning action - deleting of unfinished backup file %s failed.", zipPartFile), e);
            }
            LogService.mainLogger().error(String.format("Backup task (%s) failed:", backupType), ex);
            // Notification about failure
            if (!backupType.isMigrationType()) {
                backupNotificatorProvider.get().sendError(zipFile, startTime, ex);
            }
        } finally {
            // Pops the configuration pushed at the start of the run; finally makes this happen on
            // every path, so the push and pop stay paired.
            TConfig.pop();
            // Cleared without the lock; the volatile write is enough for the next caller's check.
            backupInProgress = false;
            if (callback != null) callback.done();
        }

    }
    
    /**
     * Snapshots the database into a temporary directory with Derby's backup procedure and copies
     * that directory into the archive. It returns the IDs of all FileData rows read in the same
     * transaction.
     */
    private List<Long> backupDB(TFile zip) throws Exception {
        File tmpDir = null;
        Session session = null;
        List<Long> filesIdList = (List<Long>) Collections.EMPTY_LIST;
        LogService.backupDebugLogger().debug("Backup database started");

        // Backup Apache Derby embedded database to temporary folder - still on FS!
        try {
            LogService.backupDebugLogger().debug("Creating tempdir");
            // createTempFile reserves a unique name; deleting it and making a directory of that
            // name gives a fresh empty folder.
            tmpDir = File.createTempFile("dorrinia_workspace", zip.getName());
            if (!tmpDir.delete()) throw new IOException("File.delete() returns false, file=" + tmpDir);
            if (!tmpDir.mkdirs()) throw new IOException("File.mkdirs() returns false, file=" + tmpDir);
        } catch (IOException e) {
            throw new IOException("Could not create tmp dir for DB backup: " + e.getMessage());
        }
        // Final copy so the anonymous Work and the finally block can use it.
        final File tmpDirFinal = tmpDir; // Only for inner class
        final TFile src = new TFile(tmpDirFinal);

        //Prepare backup work
        Work sqlBackupWork = new Work() {
            @Override
            public void execute(Connection connection) throws SQLException {
                LogService.backupDebugLogger().debug("Calling SYSCS_UTIL.SYSCS_BACKUP_DATABASE()");
                // Derby's system procedure copies the live database into the directory passed as
                // its only argument.
                String sqlstmt = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
                try (CallableStatement cs = connection.prepareCall(sqlstmt)) {
                    cs.setString(1, tmpDirFinal.getPath());
                    cs.execute();
                }
            }
        };
        
        try {
            // A fresh session keeps this transaction apart from sessions in use elsewhere.
            session = database.getFreshSession();
            Transaction tx = session.beginTransaction();
            Criteria criteria = session.createCriteria(FileData.class);
            criteria.setProjection(Projections.property("id"));
            // The ID list is taken before the snapshot within the same transaction.
            filesIdList = criteria.list();
            // doWork runs the procedure on this session's own JDBC connection.
            session.doWork(sqlBackupWork);   
            FullTextSession ftSession = Search.getFullTextSession(session);
            // Pending full-text index work is flushed before the commit.
            ftSession.flushToIndexes();
            tx.commit(); // free resources
            // BACKUP DATABASE FILES TO ZIP.
            // This instruction makes copy recursively - i.e. also all subfolders!
            final TFile dst = new TFile(zip, configuration.getDataDirectory().getName());
            try {
                // Copies the whole temporary directory, subfolders included, under the data
                // directory's name, keeping file attributes.
                src.cp_rp(dst);
            } catch (IOException ex) {
                throw new IOException("Couldn't backup database.", ex);
            }
        } catch (Exception e) {
                //Make transaction rollback to ensure DB's integrity and cleanness;
            if (session != null) {
                try {
                    // A rollback failure is only logged, so the original exception is the one
                    // rethrown.
                    session.getTransaction().rollback();
                } catch (Exception ex) {
                    LogService.mainLogger().error("Backup database transaction rollback failed", ex);
                }
            }
            throw e;
        } finally {
            // The session is closed and the temporary directory removed on every path; a failed
            // delete is only logged.
            if (session != null) session.close();
            // Delete backup folder
            try {
                LogService.backupDebugLogger().debug("Removing tempdir");
                FileUtils.deleteDirectory(tmpDirFinal);
            } catch (Exception ex) {
                LogService.mainLogger().error(String.format("Cannot delete backup tmp folder %s", tmpDirFinal), ex);
            }
        }
        LogService.backupDebugLogger().debug("Backup database finished");
        return filesIdList;
    }

    /**
     * Copies the whole certificate directory recursively under its own name at the archive root;
     * there is no existence check here, unlike the license step.
     */
    private void backupCertificates(TFile zip) throws IOException {
        LogService.backupDebugLogger().debug("Backup certificates started");

        // This instruction makes copy recursively - i.e. also all subfolders!
        TFile src = new TFile(configuration.getCertDirectory());
        TFile dst = new TFile(zip, configuration.getCertDirectory().getName());
        try {
            src.cp_rp(dst);
        } catch (IOException ex) {
            throw new IOException("Couldn't backup SSL certificates.", ex);
        }

        LogService.backupDebugLogger().debug("Backup certificates finished");
    }

    /**
     * Optional step: with no user-pictures folder nothing is copied and the run goes on.
     */
    private void backupUserPictures(TFile zip) throws IOException {
        LogService.backupDebugLogger().debug("Backup user pictures started");

        File userPicturesDir = new File(configuration.getDataDirectory(), "user-pictures");

        if (userPicturesDir.exists()) {

            // Skips the top-level entry named "cache"; every other entry is copied recursively.
            File[] pictureFiles = userPicturesDir.listFiles(new FilenameFilter(){
                @Override
                public boolean accept(File dir, String name) {
                    // do not backup cache data
                    if ("cache".equals(name)) return false;
                    return true;
                }
            });
            
            //prefix for destination files in zip file
            String dstDirName = configuration.getDataDirectory().getName() + "/" + "user-pictures";
            // Each entry lands under <data directory name>/user-pictures/<name>; the first failed
            // copy aborts the whole backup.
            for (File f : pictureFiles) {
                TFile src = new TFile(f);
                try {
                    TFile dst = new TFile(zip, dstDirName + "/" + f.getName());
                    src.cp_rp(dst);
                } catch (IOException ex) {
                    throw new IOException("Couldn't backup user pictures.", ex);
                }
            }

        } else LogService.backupDebugLogger().debug("The picture folder doesn't exist.");

        LogService.backupDebugLogger().debug("Backup user pictures finished");
    }

    /**
     * Copies only license.key; a missing file is skipped silently.
     */
    private void backupLicense(TFile zip) throws IOException {
        LogService.backupDebugLogger().debug("Backup license started");

        TFile src = new TFile(configuration.getLicenseDirectory(), "license.key");
        if (src.exists()) {
            TFile dst = new TFile(zip, configuration.getLicenseDirectory().getName() + "/" + "license.key");
            try {
                //*.cp_p() - preserve last access time of etc.
                src.cp_p(dst);
            } catch (IOException ex) {
                throw new IOException("Couldn't backup license file.", ex);
            }
        }

        LogService.backupDebugLogger().debug("Backup license finished");
    }

    @Override
    public void start(BackupType backupType, ProgressCallback callback) {
        // Starts a run at once outside the schedules; if another backup is running, doBackup skips
        // it but still calls the callback's start and done.
        scheduler.launch(getTask(backupType, callback));
    }
  
    /**
     * Defaults for a new "Backup" section. LastBackupFileID and ElapsedTime are absent, which the
     * readers below turn into 0 and no value. The empty network password is still stored
     * scrambled.
     */
    public static Properties getDefaultConfiguration(Configuration configuration) {
        Properties backupProperties = new Properties();
        backupProperties.setProperty("Enabled", "false");
        backupProperties.setProperty("BackupPath", new File(configuration.getHomeDirectory(), "backup").getAbsolutePath());
        backupProperties.setProperty("LastBackupStatus", LastBackupStatus.NONE.toString());
        // Default rotation limit is 7.
        backupProperties.setProperty("RotationLimit", "7");
        backupProperties.setProperty("NetworkDiskUserName", "");
        backupProperties.setProperty("NetworkDiskPassword", PasswordScrambler.scramblePassword(""));
        backupProperties.setProperty("NotificationEmailAddress", "");
        return backupProperties;
    }

    /**
     * Copies stored files whose IDs are at least minId from the sorted list, mirroring the
     * files/<id % 100>/<id> layout.
     */
    private void backupFiles(long minId, long maxId, List<Long> filesIdList, TFile zip, TaskExecutionContext tec, ProgressCallback callback) throws IOException {
        LogService.backupDebugLogger().debug("Backup files started");
        File filesDir = new File(configuration.getDataDirectory(), "files");

        for (long fileId : filesIdList) {
            if (fileId < minId) {
                continue;
            }
            // A stopped task leaves the loop early. doBackup still adds the remaining parts and
            // renames the archive, which then holds only the files copied so far.
            if (tec.isStopped()) break;
            
            // Files are bucketed by the last two digits, e.g. ID 1234 lives in files/34/1234.
            TFile src = new TFile(filesDir, fileId % 100 + File.separator + fileId);
            if (src.exists()) {
                String dstPath = configuration.getDataDirectory().getName() + "/" + "files" + "/" + fileId % 100 + "/" + fileId;
                TFile dst = new TFile(zip, dstPath);
                try {
                    src.cp_p(dst); //*.cp_p() - preserve last access time of etc.
                } catch (IOException ex) {
                    throw new IOException(String.format("Error adding file %s to archive %s.", src.toString(), dst.toString()), ex);
                }
            } else LogService.mainLogger().warn(String.format("Couldn't backup file %s, the file is missing.", src.getPath()));
            
            // Progress follows the ID range, not the count: minId 1, maxId 200 and fileId 50 give
            // (50/200)*100 = 25. Gaps in the IDs make it jump, and the cast truncates.
            percents = (int) ( ((fileId - minId + 1)/(float)(maxId - minId + 1)) * 100.0);
            if (callback != null) callback.progress(percents);
        }
        LogService.backupDebugLogger().debug("Backup files finished");
    }

    /**
     * Places the configuration file at the archive root under its own file name.
     */
    private void backupConfig(TFile zip) throws IOException {
        LogService.backupDebugLogger().debug("Backup config started");

        TFile src = new TFile(configuration.getConfigFile());
        TFile dst = new TFile(zip, configuration.getConfigFile().getName());
        try {
            src.cp_p(dst); //preserve last access time of etc.
        } catch (IOException ex) {
            throw new IOException("Couldn't backup config file.", ex);
        }

        LogService.backupDebugLogger().debug("Backup config finished");
    }

    /**
     * Keeps only the newest differential archive after the latest full one, then keeps at most the
     * rotation limit of full archives and deletes older full and differential archives. A missing
     * backup directory makes listFiles return null, and nothing is deleted.
     */
    private void rotateBackups(BackupType backupType) {
        //remove old differential backups...
        File backupDir = new File(getBackupPath(backupType));
        //list all full backups files
        File[] fullBackups = backupDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith(BackupType.FULL.prefix())
                    && FilenameUtils.getExtension(name).equals("zip")) {
                    return true;
                }
                return false;
            }
        });
        if (fullBackups != null) {
            // Names are prefix plus ISO timestamp, so descending path order puts the newest full
            // archive at index 0.
            Arrays.sort(fullBackups, Collections.reverseOrder());
            
            //delete all older differential backups - so only last differential backup stays!
            if (fullBackups.length > 0) {
                final File lastFullBackup = fullBackups[0]; 
                // A differential counts as newer by modification time, not by name.
                File[] diffBackups = backupDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String filename = pathname.getName();
                        if (filename.startsWith(BackupType.DIFFERENTIAL.prefix())
                            && filename.endsWith(".zip")
                            && pathname.lastModified() > lastFullBackup.lastModified()) {
                            
                            return true;
                        }
                        return false;
                    }
                });
                //Now we have them ordered from oldest to newest
                if (diffBackups != null) {
                    // Ascending name order means the last element is the newest, which is the one
                    // kept.
                    Arrays.sort(diffBackups);
                    //Newest differential backup will stay
                    for (int i = 0; i < diffBackups.length - 1; i++) { // Do not delete last one! -> length - 1
                        if (!diffBackups[i].delete()) {
                            LogService.mainLogger().error(String.format("Couldn't delete backup file %s", diffBackups[i]));
                        }
                    }
                }                
            }
            
            // An unparseable limit is Integer.MAX_VALUE, so nothing is deleted by count; 0 becomes
            // 1 and a negative value is used as its absolute value.
            int rotationLimit = getRotationLimit();
            if (rotationLimit == 0) {
                rotationLimit = 1; // We can't delete all backups - at least one must stay.
            } else {
                rotationLimit = Math.abs(rotationLimit);
            }
            
            //if too many files exist - delete older full and differential backups
            if (fullBackups.length > rotationLimit) {
                // With a limit of 7 and nine full archives, index 6 is the oldest kept, and
                // anything modified before it is deleted (here indexes 7 and 8 and their
                // differentials).
                final File lastFullBackupToKeep = fullBackups[rotationLimit - 1]; //we must compare with latest full backup zip to delete
                File[] backupsToDelete = backupDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String filename = pathname.getName();
                        // Accept only full and differential .zip backups older than the last one to keep
                        if (   (filename.startsWith(BackupType.FULL.prefix()) 
                            || filename.startsWith(BackupType.DIFFERENTIAL.prefix())) && filename.endsWith("zip") 
                            && pathname.lastModified() < lastFullBackupToKeep.lastModified()) {
                                return true;
                        } else return false;
                    }
                });
                if (backupsToDelete != null) {
                    for (File file : backupsToDelete) {
                        if (!file.delete()) LogService.mainLogger().error(String.format("Couldn't delete backup file %s", file));
                    }
                }
            }
        }
    }
    
    @Override
    public BackupType getLastBackupType() {
        return backupType;
    }

    /**
     * Every per-type property lives in "Migration" for migration types, otherwise in "Backup".
     */
    private String getBackupPath(BackupType backupType) {
        return configuration.getProperty(backupType.isMigrationType() ? "Migration" : CNF_BACKUP_TABLE, CNF_BACKUP_PATH);
    }

    private void setLastBackupStatus(LastBackupStatus lastBackupStatus, BackupType backupType) {
        configuration.setProperty(backupType.isMigrationType() ? "Migration" : CNF_BACKUP_TABLE, CNF_LAST_BACKUP_STATUS, lastBackupStatus.toString());
    }

    private void setElapsedTime(long startTime, long endTime, BackupType backupType) {
        configuration.setProperty(backupType.isMigrationType() ? "Migration" : CNF_BACKUP_TABLE, CNF_ELAPSED_TIME, Long.toString(endTime - startTime));
    }

    private void setLastBackupFileId(long id, BackupType backupType) {
        // May store -1 when the full run found no files.
        configuration.setProperty(backupType.isMigrationType() ? "Migration" : CNF_BACKUP_TABLE, CNF_LAST_BACKUP_FILE_ID, id + "");
    }

    /**
     * Boolean.parseBoolean accepts only "true", in any case; anything else, missing included,
     * means disabled.
     */
    private boolean isBackupEnabled() {
        boolean isEnabled;
        try {
            isEnabled = Boolean.parseBoolean(configuration.getProperty(CNF_BACKUP_TABLE, CNF_ENABLED));
        } catch (Exception e) {
            isEnabled = false;
        }
        return isEnabled;
    }    
    
    /**
     * A missing or unparseable value gives 0, so a differential run then starts at ID 1 and copies
     * every file.
     */
    private long getLastBackupFileId(BackupType backupType)  {
        long id;
        try {
            id = Long.parseLong(configuration.getProperty(backupType.isMigrationType() ? "Migration" : CNF_BACKUP_TABLE, CNF_LAST_BACKUP_FILE_ID));
        } catch (Exception e) {
            id = 0;
        }
        return id;
    }
        
    /**
     * Read only from the "Backup" section; a missing or unparseable value disables deletion by
     * count.
     */
    private int getRotationLimit() {
        int result;
        try {
            result = Integer.parseInt(configuration.getProperty(CNF_BACKUP_TABLE, CNF_ROTATION_LIMIT));
        } catch (Exception e) {
            result = Integer.MAX_VALUE;
        }
        return result;
    }
}
