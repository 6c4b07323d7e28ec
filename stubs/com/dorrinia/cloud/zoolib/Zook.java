/*
 * Stand-in for the maker's ZooKeeper service-discovery helper, which no registry serves.
 * The registry here is a text file on this machine, one service a line:
 *   <name> <id> <address> <port> <s3.access> <s3.secret>
 * Blank lines and lines starting with # are skipped.
 */
package com.dorrinia.cloud.zoolib;

import java.io.File;

/**
 * Entry point to the service registry.
 */
public class Zook {

    private final File registry;

    public Zook(File registry) {
        this.registry = registry;
    }

    /**
     * Returns a locator of the services registered under the given name.
     */
    public ServiceLocator newServiceLocator(String name) {
        return new ServiceLocator(registry, name);
    }
}
