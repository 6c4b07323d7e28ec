/*
 * Reads the request body as one JSON object and takes "method" and "params" from it. The resulting
 * APICallParams are passed to APIServlet, which dispatches to the handlers listed by
 * ClientApiScope.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APIServlet;
import com.google.inject.Singleton;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Servlet for handling API calls from clients.
 */
@Singleton
public class ClientAPIServlet extends APIServlet {

    private static final long serialVersionUID = 1L;

    @Inject
    public ClientAPIServlet(ClientApiScope scope) {
        super(scope);
    }

    @Override
    protected APICallParams parseParams(HttpServletRequest req) throws WorkspaceServerException {
        try {
            // Any failure here is rethrown as InvalidParametersException with the original
            // message. This covers an unreadable body, invalid JSON or a missing "method".
            JSONObject json = new JSONObject(IOUtils.toString(req.getReader()));
            HttpUtils.setJSONRequestId(req, json);
            // Absent or non-object params become an empty object, so the call never gets null
            // params.
            JSONObject params = json.optJSONObject("params");
            return new APICallParams(json.getString("method"), params != null ? params : new JSONObject(), null);
        } catch (Exception e) {
            throw new InvalidParametersException(e.getMessage());
        }
    }
}
