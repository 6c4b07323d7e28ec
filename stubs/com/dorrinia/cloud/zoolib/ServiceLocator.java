/*
 * Stand-in for the maker's ZooKeeper service-discovery helper (see Zook): reads the registry file.
 */
package com.dorrinia.cloud.zoolib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Finds the services of one name in the registry.
 */
public class ServiceLocator {

    private final File registry;
    private final String name;

    ServiceLocator(File registry, String name) {
        this.registry = registry;
        this.name = name;
    }

    /**
     * Reads the registry anew and returns its services of this name in the order listed;
     * an unreadable registry gives an empty list.
     */
    public List<Service> getAllServicesSnapshot() {
        List<Service> services = new ArrayList<Service>();
        List<String> lines;
        try {
            lines = Files.readAllLines(registry.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return services;
        }
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 6 || f[0].startsWith("#") || !f[0].equals(name)) {
                continue;
            }
            Properties custom = new Properties();
            custom.setProperty("s3.access", f[4]);
            custom.setProperty("s3.secret", f[5]);
            services.add(new Service(f[1], f[2], Integer.valueOf(f[3]), custom));
        }
        return services;
    }
}
