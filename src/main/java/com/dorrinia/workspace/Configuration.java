package com.dorrinia.workspace;

import com.dorrinia.workspace.backup.BackupScheduleList;
import com.dorrinia.workspace.backup.LocalBackupService;
import com.dorrinia.workspace.export.AllDataExportConfig;
import com.dorrinia.workspace.migration.Migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The server's configuration and its home directory. The home directory is named by the system
 * property {@value #HOME_PROPERTY} (default: "workspace" in the user's home) and is set up on first
 * start. The configuration file {@value #CONFIG_FILE_NAME} below it holds tables of keys, one
 * "Table.Key=value" line each; every change is written to it at once.
 */
@Singleton
public class Configuration {

    public static final String HOME_PROPERTY = "workspace.home";
    public static final String CONFIG_FILE_NAME = "workspace.properties";

    private final File homeDirectory;
    private final File configFile;
    private final Properties properties = new Properties();
    private final Map<String, List<ConfigurationChangeListener>> listeners =
            new ConcurrentHashMap<String, List<ConfigurationChangeListener>>();

    @Inject
    public Configuration() throws IOException {
        this(new File(System.getProperty(HOME_PROPERTY, new File(System.getProperty("user.home"), "workspace").getPath())));
    }

    /**
     * Opens the configuration in the home directory, setting it up when it is new.
     */
    public Configuration(File homeDirectory) throws IOException {
        this.homeDirectory = homeDirectory.getAbsoluteFile();
        this.configFile = new File(this.homeDirectory, CONFIG_FILE_NAME);
        for (File dir : new File[] {this.homeDirectory, getDataDirectory(), getLicenseDirectory(), getCertDirectory()}) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create the directory " + dir);
            }
        }
        if (configFile.exists()) {
            InputStream in = new FileInputStream(configFile);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        // New tables and keys start from their defaults; set values are kept.
        addDefaults(LocalBackupService.CNF_BACKUP_TABLE, LocalBackupService.getDefaultConfiguration(this));
        addDefaults(AllDataExportConfig.CNF_EXPORT_TABLE, AllDataExportConfig.getDefaultExportConfiguration(this));
        addDefaults(Migration.CNF_MIGRATION_TABLE, Migration.getDefaultMigrationConfiguration(this));
        save();
        for (String table : new String[] {LocalBackupService.CNF_BACKUP_TABLE, AllDataExportConfig.CNF_EXPORT_TABLE, Migration.CNF_MIGRATION_TABLE}) {
            new File(getProperty(table, "BackupPath")).mkdirs();
        }
        OSInfo.setConfiguration(this);
    }

    private void addDefaults(String table, Properties defaults) {
        for (String key : defaults.stringPropertyNames()) {
            if (getProperty(table, key) == null) {
                properties.setProperty(table + "." + key, defaults.getProperty(key));
            }
        }
    }

    /**
     * @return the value, or null when the key is not set
     */
    public synchronized String getProperty(String table, String key) {
        return properties.getProperty(table + "." + key);
    }

    /**
     * Sets a value (null removes the key), writes the configuration file and tells the listeners
     * registered for the key.
     * @throws IllegalStateException when the file cannot be written
     */
    public void setProperty(String table, String key, String value) {
        synchronized (this) {
            if (value == null) {
                properties.remove(table + "." + key);
            } else {
                properties.setProperty(table + "." + key, value);
            }
            try {
                save();
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot write the configuration file " + configFile, ex);
            }
        }
        List<ConfigurationChangeListener> registered = listeners.get(table + "." + key);
        if (registered != null) {
            for (ConfigurationChangeListener listener : registered) {
                listener.onPropertyChange(table, key, value);
            }
        }
    }

    /**
     * Calls the listener's onPropertyChange whenever the key is set.
     */
    public void registerOnPropertyChange(ConfigurationChangeListener listener, String table, String key) {
        String name = table + "." + key;
        listeners.putIfAbsent(name, new CopyOnWriteArrayList<ConfigurationChangeListener>());
        listeners.get(name).add(listener);
    }

    /** Writes to a new file first, so a failed write leaves the old file whole. */
    private void save() throws IOException {
        File tmp = new File(homeDirectory, CONFIG_FILE_NAME + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            properties.store(out, "Workspace server configuration");
        } finally {
            out.close();
        }
        Files.move(tmp.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public File getHomeDirectory() {
        return homeDirectory;
    }

    /** The database and the stored files. */
    public File getDataDirectory() {
        return new File(homeDirectory, "data");
    }

    /** The installed license.key. */
    public File getLicenseDirectory() {
        return new File(homeDirectory, "license");
    }

    /** The server's certificates. */
    public File getCertDirectory() {
        return new File(homeDirectory, "cert");
    }

    public File getConfigFile() {
        return configFile;
    }

    public BackupScheduleList getBackupScheduleList() {
        return new BackupScheduleList(this);
    }
}
