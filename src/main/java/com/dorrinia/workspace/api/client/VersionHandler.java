package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.version.ProductVersionInfo;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes product and API version details over the API. Both calls set authRequired to false, so
 * clients can query them before logging in.
 */
public class VersionHandler extends APIHandler {

    private final ProductVersionInfo info;

    @Inject
    public VersionHandler(ProductVersionInfo info) {
        this.info = info;
    }

    /**
     * displayNumber takes getVersion(false), while version takes the fixed base API numbers from
     * getVersionJSON.
     */
    @APICall(method = "Version.getProductDetails", authRequired = false)
    public JSONObject getProductDetails() throws JSONException {
        return new JSONObject()
            .put("product", new JSONObject()
                .put("productName", info.getProductName())
                .put("version", getVersionJSON())
                .put("releaseType", info.getBuildType())
                .put("displayNumber", info.getVersion(false)));
    }

    /**
     * Reports the current base API version and the lowest version it stays compatible with.
     */
    @APICall(method = "Version.getApiVersion", authRequired = false)
    public JSONObject getApiVersion() throws JSONException {
        return new JSONObject()
            .put("currentVersion", getVersionJSON())
            .put("latestCompatibleVersion", getLatestCompatibleVersionJSON());
    }

    /** Current version of base API. Don't forget to update this method for each base API version change. */
    private JSONObject getVersionJSON() throws JSONException {
        // These constants are the only source of the current version in both responses.
        return new JSONObject()
            .put("major", 2)
            .put("minor", 1)
            .put("revision", 3)
            .put("build", 2171);
    }

    /** Lowest version of base API, compatible with current one. Don't forget to update this method for each base API incompatible change. */
    private JSONObject getLatestCompatibleVersionJSON() throws JSONException {
        // Keep this no higher than getVersionJSON.
        return new JSONObject()
            .put("major", 2)
            .put("minor", 1)
            .put("revision", 0)
            .put("build", 1565);
    }
}
