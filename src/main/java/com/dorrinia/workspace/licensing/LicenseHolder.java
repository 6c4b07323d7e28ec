package com.dorrinia.workspace.licensing;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The server's license: the license.key installed in the license directory, if it verifies.
 */
@Singleton
public class LicenseHolder {

    private final Configuration configuration;
    private volatile License license;

    @Inject
    public LicenseHolder(Configuration configuration) {
        this.configuration = configuration;
        File file = new File(configuration.getLicenseDirectory(), "license.key");
        if (file.exists()) {
            try {
                License installed = License.load(file);
                installed.verify();
                license = installed;
            } catch (IOException | WorkspaceServerException ex) {
                LogService.licensingDebugLogger().info("The installed license is not valid: " + ex.getMessage());
            }
        }
    }

    /**
     * @return the verified license in use, or null
     */
    public License getLicense() {
        return license;
    }

    /**
     * Puts a verified license in use.
     */
    public void setLicense(License license) {
        this.license = license;
    }

    /**
     * @return the license number: the starter edition id (License/TrialID), or null when none is set
     */
    public String getLicenseId() {
        return configuration.getProperty("License", "TrialID");
    }
}
