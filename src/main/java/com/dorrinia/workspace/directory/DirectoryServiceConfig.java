package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.Configuration;

import java.util.Date;

/**
 * Directory service settings, kept in the DirectoryService table of the configuration:
 * enabled, type, url, bindDn, password, baseDn, domain, syncInterval (seconds) and
 * lastSyncTime (milliseconds since the epoch).
 */
public class DirectoryServiceConfig {

    /** Configuration table holding the settings. */
    public static final String TABLE = "DirectoryService";

    /** Sync interval used when none is set, in seconds. */
    private static final long DEFAULT_SYNC_INTERVAL = 3600;

    /** Kinds of directory servers. */
    public enum Type {
        activedirectory
    }

    private final Configuration configuration;

    public DirectoryServiceConfig(Configuration configuration) {
        this.configuration = configuration;
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(get("enabled"));
    }

    /**
     * @return the configured type, null when none is set
     */
    public Type getType() {
        String type = get("type");
        return type == null || type.isEmpty() ? null : Type.valueOf(type);
    }

    /** @return LDAP URL of the server, e.g. ldap://127.0.0.1:389 */
    public String getUrl() {
        return get("url");
    }

    public String getBindDn() {
        return get("bindDn");
    }

    public String getPassword() {
        return get("password");
    }

    /** @return DN under which users and groups are searched */
    public String getBaseDn() {
        return get("baseDn");
    }

    /** @return domain name that imported users and groups carry */
    public String getDomain() {
        return get("domain");
    }

    /** @return seconds between two scheduled synchronizations */
    public long getSyncInterval() {
        String interval = get("syncInterval");
        return interval == null || interval.isEmpty() ? DEFAULT_SYNC_INTERVAL : Long.parseLong(interval);
    }

    /** @return time of the last successful synchronization, the epoch when none ran yet */
    public Date getLastSyncTime() {
        String time = get("lastSyncTime");
        return new Date(time == null || time.isEmpty() ? 0L : Long.parseLong(time));
    }

    public void setLastSyncTime(Date lastSyncTime) {
        configuration.setProperty(TABLE, "lastSyncTime", Long.toString(lastSyncTime.getTime()));
    }

    private String get(String key) {
        return configuration.getProperty(TABLE, key);
    }
}
