package com.dorrinia.workspace.api;

import org.json.JSONObject;

/**
 * One API call as read from a request: the method name, its parameters and its request id (null
 * when the id is the one HttpUtils.setJSONRequestId kept for the request).
 */
public class APICallParams {

    private final String method;
    private final JSONObject params;
    private final Object id;

    public APICallParams(String method, JSONObject params, Object id) {
        this.method = method;
        this.params = params;
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public JSONObject getParams() {
        return params;
    }

    public Object getId() {
        return id;
    }
}
