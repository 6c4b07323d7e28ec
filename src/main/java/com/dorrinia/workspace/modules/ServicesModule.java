/*
 * Sets up the injector's bindings for the server's shared services, one instance of each per
 * injector, and picks the file store from the configuration the first time one is asked for.
 * Interfaces are bound to their implementations here. TransactionUnit gets its static Database
 * filled in, which its start and currentSession need before any unit runs.
 */
package com.dorrinia.workspace.modules;

import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ServerStatus;
import com.dorrinia.workspace.UpdateChecker;
import com.dorrinia.workspace.backup.BackupService;
import com.dorrinia.workspace.backup.LocalBackupService;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.export.AllDataExporter;
import com.dorrinia.workspace.filestore.DiskFileStore;
import com.dorrinia.workspace.filestore.FileStore;
import com.dorrinia.workspace.filestore.s3.S3FileStore;
import com.dorrinia.workspace.filestore.stats.NoopStatsCollector;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.mail.MailService;
import com.dorrinia.workspace.utils.TransactionUnit;
import com.dorrinia.workspace.version.ProductVersionInfo;
import com.dorrinia.workspace.version.WorkspaceVersionInfo;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.io.File;

/**
 * Binds the program's services.
 */
public class ServicesModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Configuration.class).in(Singleton.class);
        bind(Database.class).in(Singleton.class);
        // Code that asks for ProductVersionInfo or BackupService gets the single
        // WorkspaceVersionInfo or LocalBackupService instance.
        bind(ProductVersionInfo.class).to(WorkspaceVersionInfo.class).in(Singleton.class);
        // As a single instance, LicenseHolder reads license.key only once, in its constructor, and
        // afterwards its license changes only through setLicense.
        bind(LicenseHolder.class).in(Singleton.class);
        bind(MailService.class).in(Singleton.class);
        bind(UpdateChecker.class).in(Singleton.class);
        bind(ServerStatus.class).in(Singleton.class);
        bind(DirectoryServiceManager.class).in(Singleton.class);
        bind(BackupService.class).to(LocalBackupService.class).in(Singleton.class);
        bind(AllDataExporter.class).in(Singleton.class);
        // Without this, TransactionUnit's static database stays null: currentSession throws when
        // no unit runs on the thread, and start fails into onError and returns false.
        requestStaticInjection(TransactionUnit.class);
    }

    /**
     * The server's file store: on disk over the data directory, or S3 when the configuration
     * names a service registry file (FileStore/ServiceRegistry).
     */
    @Provides
    @Singleton
    FileStore provideFileStore(Configuration configuration) {
        String registry = configuration.getProperty("FileStore", "ServiceRegistry");
        // Null and empty both pick the disk store over the data directory. Because the provider is
        // a singleton, the choice is made once per injector, and a later change of the key does
        // not switch the store already made.
        if (registry == null || registry.isEmpty()) {
            return new DiskFileStore(configuration.getDataDirectory(), new NoopStatsCollector());
        }
        // Any other value is taken as the path of a registry file, and the S3 store also gets the
        // folder s3-tmp under the data directory.
        return new S3FileStore(new Zook(new File(registry)), new File(configuration.getDataDirectory(), "s3-tmp"),
                new NoopStatsCollector());
    }
}
