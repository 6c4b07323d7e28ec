package com.dorrinia.workspace;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tells where information about a newer version is found: the URL in the configuration (table
 * Update, key NewVersionInfoURL), if any.
 */
@Singleton
public class UpdateChecker {

    private final Configuration configuration;

    @Inject
    public UpdateChecker(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the URL, or null when none is configured
     */
    public String getNewVersionInfoURL() {
        return configuration.getProperty("Update", "NewVersionInfoURL");
    }
}
