/*
 * Writes a key file into the configured license directory and checks that it is refused: verify
 * throws, the loaded expiry counts as expired, and a LicenseHolder over the same configuration
 * holds no license.
 */
package com.dorrinia.workspace.licensing;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.WorkspaceServerException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void everyLicenseFileIsRefused() throws Exception {
        Configuration config = new Configuration(tmp.getRoot());
        File key = new File(config.getLicenseDirectory(), "license.key");
        Files.write(key.toPath(), "id=1\nexpires=2999-01-01\nsignature=00".getBytes("UTF-8"));
        License license = License.load(key);
        try {
            license.verify();
            fail("verified");
        } catch (WorkspaceServerException expected) {
        }
        // Counts as expired even though the file names an expiry far ahead.
        assertTrue(license.getLicenseExpires().isExpired());
        assertNull(new LicenseHolder(config).getLicense());
    }
}
