package com.dorrinia.workspace;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Request and response helpers of the web layer: the JSON-RPC request id, JSON answers and the
 * logged-in user of a web session.
 */
public final class HttpUtils {

    /** Web session attribute holding the id of the logged-in user. */
    public static final String USER_ID = "com.dorrinia.workspace.userId";

    private static final String REQUEST_ID = "com.dorrinia.workspace.requestId";

    private HttpUtils() {
    }

    /**
     * Keeps the id of a JSON-RPC request so the answer can carry it.
     */
    public static void setJSONRequestId(HttpServletRequest req, JSONObject json) {
        req.setAttribute(REQUEST_ID, json.opt("id"));
    }

    public static Object getJSONRequestId(HttpServletRequest req) {
        return req.getAttribute(REQUEST_ID);
    }

    public static void sendJSON(HttpServletResponse resp, JSONObject json) throws IOException {
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(json.toString());
    }

    /**
     * The id of the user logged in to the request's web session, or null.
     */
    public static Long getUserId(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        return session == null ? null : (Long) session.getAttribute(USER_ID);
    }
}
