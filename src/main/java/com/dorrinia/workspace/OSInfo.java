package com.dorrinia.workspace;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the machine the server runs on. The host name set by the administrator is kept in
 * the configuration (table Server, key HostName), which the Configuration hands over when it is
 * created.
 */
public class OSInfo {

    static final String CNF_TABLE = "Server";
    static final String CNF_HOST_NAME = "HostName";

    private static volatile Configuration configuration;

    private OSInfo() {
    }

    /** Called by the Configuration when it is created. */
    static void setConfiguration(Configuration config) {
        configuration = config;
    }

    /**
     * @return e.g. "Linux 6.1.0 (amd64)"
     */
    public static String getOSFullName() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
    }

    /**
     * @return "windows", "mac", "linux" or "other"
     */
    public static String getOSCode() {
        String name = System.getProperty("os.name").toLowerCase();
        if (name.startsWith("windows")) {
            return "windows";
        } else if (name.startsWith("mac")) {
            return "mac";
        } else if (name.startsWith("linux")) {
            return "linux";
        }
        return "other";
    }

    /**
     * @return the host name the administrator set, else this machine's name
     */
    public static String getHostName() {
        Configuration config = configuration;
        String hostName = config == null ? null : config.getProperty(CNF_TABLE, CNF_HOST_NAME);
        if (hostName != null && !hostName.isEmpty()) {
            return hostName;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            return "localhost";
        }
    }

    /**
     * Keeps the host name under which the server is reached in the configuration.
     */
    public static void setHostName(String hostName) {
        configuration.setProperty(CNF_TABLE, CNF_HOST_NAME, hostName);
    }

    /**
     * @return the user the server runs as
     */
    public static String getSystemUserName() {
        return System.getProperty("user.name");
    }
}
