/*
 * Stand-in for the maker's ZooKeeper service-discovery helper (see Zook): one registered service.
 */
package com.dorrinia.cloud.zoolib;

import java.util.Properties;

/**
 * A service listed in the registry.
 */
public class Service {

    private final String id;
    private final String address;
    private final Integer port;
    private final Properties customProperties;

    Service(String id, String address, Integer port, Properties customProperties) {
        this.id = id;
        this.address = address;
        this.port = port;
        this.customProperties = customProperties;
    }

    public boolean hasId(String id) {
        return this.id.equals(id);
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public Integer getPort() {
        return port;
    }

    public Properties getCustomProperties() {
        return customProperties;
    }
}
