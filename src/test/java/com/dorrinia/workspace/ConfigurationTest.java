/*
 * Tests Configuration against a temporary home directory. A new home gets its folders and
 * defaults, a second instance on the same home reads back the stored values, and a change listener
 * is called only for the table and key it registered.
 */
package com.dorrinia.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newHomeIsSetUpAndValuesSurviveAReload() throws Exception {
        // home does not exist yet, so the constructor itself has to create it together with its
        // data, license and migration folders.
        File home = new File(tmp.getRoot(), "home");
        Configuration config = new Configuration(home);
        assertTrue(config.getDataDirectory().isDirectory());
        assertTrue(config.getLicenseDirectory().isDirectory());
        assertEquals("7", config.getProperty("Backup", "RotationLimit"));
        assertEquals(new File(home, "export").getAbsolutePath(), config.getProperty("Export", "BackupPath"));
        assertTrue(new File(home, "migration").isDirectory());

        config.setProperty("Backup", "RotationLimit", "3");
        config.setProperty("License", "TrialID", "abc");
        OSInfo.setHostName("files.example.test");
        config.setProperty("Backup", "Enabled", null);

        // A second instance over the same home starts from what the first one stored, so the
        // RotationLimit and TrialID checks show the values were written out and not just held in
        // memory.
        Configuration reloaded = new Configuration(home);
        assertEquals("3", reloaded.getProperty("Backup", "RotationLimit"));
        assertEquals("abc", reloaded.getProperty("License", "TrialID"));
        assertEquals("files.example.test", OSInfo.getHostName());
        // a removed default key starts again from its default
        assertEquals("false", reloaded.getProperty("Backup", "Enabled"));
        // A key that has neither a stored value nor a default reads as null.
        assertNull(reloaded.getProperty("Backup", "Missing"));
    }

    @Test
    public void listenersHearOnlyTheirKey() throws Exception {
        Configuration config = new Configuration(tmp.getRoot());
        final List<String> heard = new ArrayList<String>();
        // Registered for table Migration and key TenantId only. Of the three writes below, just
        // the first matches both, so heard ends with a single entry.
        config.registerOnPropertyChange(new ConfigurationChangeListener() {
            @Override
            public void onPropertiesChange(String tableName, Properties properties) {
            }

            @Override
            public void onPropertyChange(String tableName, String property, String newValue) {
                heard.add(tableName + "/" + property + "=" + newValue);
            }
        }, "Migration", "TenantId");
        config.setProperty("Migration", "TenantId", "t1");
        config.setProperty("Migration", "RedirectEnabled", "true");
        config.setProperty("Export", "TenantId", "x");
        assertEquals("[Migration/TenantId=t1]", heard.toString());
    }
}
