/*
 * Serves admin web API calls. It reads the request body as one JSON object, takes its "method"
 * name and optional "params" object, and passes them as APICallParams to the APIServlet base
 * class. Two public arrays list the handler classes: a general set and a separate cloud set.
 */
package com.dorrinia.workspace.api.admin;

import com.google.inject.Singleton;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APIServlet;
import com.dorrinia.workspace.setup.SetupHandler;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Servlet for handling API calls from the web admin.
 */
@Singleton
public class AdminAPIServlet extends APIServlet
{
    /**
     * Guice injects the admin scope, and the constructor passes it straight to the base servlet.
     */
    @Inject
    public AdminAPIServlet(AdminApiScope scope)
    {
        super(scope);
    }
    
    public static Class<?>[] HANDLERS = {
        AdminHandler.class,
        UsersHandler.class,
        DirectoryServiceHandler.class,
        CertificatesHandler.class,
        UpdateHandler.class,
        BackupHandler.class,
        MigrationHandler.class,
        LogsHandler.class,
        ProductRegistrationHandler.class,
        UserVoiceHandler.class,
        ServerHandler.class,
        SessionHandler.class,
        SetupHandler.class,
        UserGroupsHandler.class,
        EmailSettingsHandler.class,
        SupportIncidentHandler.class,
        StoreHandler.class,
        AntivirHandler.class,
        StorePathHandler.class,
        ExternalSharingHandler.class,
        TechnicalSupportHandler.class,
        DataExportHandler.class
    };

    /**
     * Cloud-specific handlers are kept apart from HANDLERS.
     */
    public static Class<?>[] CLOUD_EXTENSIONS = {
        CloudUsersHandler.class,
        CloudLicensingHandler.class
    };

    @Override
    protected APICallParams parseParams(HttpServletRequest req) throws WorkspaceServerException
    {
        try {
            // The whole body is read before parsing. If it is not a JSON object with a string
            // "method", an exception is thrown and converted below.
            JSONObject json = new JSONObject(IOUtils.toString(req.getReader()));
            String method = json.getString("method");
            JSONObject params;
            
            // The request id is copied from the JSON onto the request before params are checked,
            // so it is already set if a bad "params" value throws.
            HttpUtils.setJSONRequestId(req, json);
            // isNull is true both when "params" is missing and when it is JSON null. Example:
            // {"method":"x"} yields empty params, so handlers never receive null.
            if (!json.isNull("params")) {
                params = json.getJSONObject("params");
            } else {
                params = new JSONObject();
            }
            
            return new APICallParams(method, params, null);
        } catch (Exception e) {
            // Any parse failure becomes InvalidParametersException, keeping the original message.
            throw new InvalidParametersException(e.getMessage());
        }
    }
}
