/*
 * Reads the directory settings when the server starts and, only for the Active Directory type,
 * builds an ActiveDirectoryDS, starts it and publishes it for get(). shutdown() stops the
 * published service again. A failure to build or start the service is logged instead of thrown, so
 * get() keeps returning null and callers must handle that case.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.logs.LogService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the directory service that the configuration names when the server starts and starts its
 * scheduled synchronization.
 */
@Singleton
public class DirectoryServiceManager implements Service {

    private final Configuration configuration;
    private final UserPictures userPictures;
    private final Database database;
    /**
     * Volatile so that threads calling get() or shutdown() see the instance that init() published.
     */
    private volatile SynchronizedDS directoryService;

    @Inject
    public DirectoryServiceManager(Configuration configuration, UserPictures userPictures, Database database) {
        this.configuration = configuration;
        this.userPictures = userPictures;
        this.database = database;
    }

    @Override
    public void init() {
        DirectoryServiceConfig config = new DirectoryServiceConfig(configuration);
        // An unset type makes getType() return null, so that case also returns here.
        if (config.getType() != DirectoryServiceConfig.Type.activedirectory) {
            return;
        }
        try {
            SynchronizedDS ds = new ActiveDirectoryDS(config, userPictures, database);
            ds.start();
            // Assigned only after start() returns, so get() never hands out a service whose start
            // threw.
            directoryService = ds;
        } catch (DirectoryServiceException ex) {
            LogService.mainLogger().error("Directory service could not be started.", ex);
        }
    }

    @Override
    public void shutdown() {
        if (directoryService != null) {
            directoryService.shutdown();
        }
    }

    /**
     * @return the configured directory service, null when none is configured
     */
    public SynchronizedDS get() {
        return directoryService;
    }
}
