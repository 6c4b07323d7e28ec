/*
 * Abstract servlet that dispatches JSON-RPC calls to handler methods. The constructor maps each
 * public method marked @APICall in the scope's handler classes, inherited ones included, by its
 * call name. Each POST is parsed by the subclass and run on a handler from the injector inside its
 * own Hibernate transaction. Failures become WorkspaceServerException with an ErrorCode, so the
 * client receives an error object instead of an HTTP error.
 */
package com.dorrinia.workspace.api;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.version.ProductVersionInfo;
import com.google.inject.Injector;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the JSON-RPC calls of its scope's handlers. Each POST names one call; the answer holds
 * its result or error and the request id.
 */
public abstract class APIServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The handler methods by the call name of their APICall. */
    private final Map<String, Method> calls = new HashMap<>();

    /**
     * These fields are filled by field injection after construction, so the constructor cannot use
     * them.
     */
    @Inject
    private Injector injector;
    @Inject
    private Configuration configuration;
    @Inject
    private ProductVersionInfo productVersionInfo;
    @Inject
    private Database database;

    protected APIServlet(APIScope scope) {
        for (Class<?> handler : scope.getHandlers()) {
            for (Method method : handler.getMethods()) {
                APICall call = method.getAnnotation(APICall.class);
                if (call != null) {
                    // If two methods share a call name, the one put last replaces the earlier one.
                    calls.put(call.method(), method);
                }
            }
        }
    }

    /**
     * Reads the call from the request.
     */
    protected abstract APICallParams parseParams(HttpServletRequest req) throws WorkspaceServerException;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject answer = new JSONObject();
        // id stays null if parseParams throws, and the fallback below then supplies the request
        // id.
        Object id = null;
        try {
            try {
                APICallParams call = parseParams(req);
                id = call.getId();
                Object result = invoke(call, req);
                // A null result becomes JSONObject.NULL so that the answer still contains a
                // "result" key.
                answer.put("result", result == null ? JSONObject.NULL : result);
            } catch (WorkspaceServerException ex) {
                answer.put("error", new JSONObject()
                    .put("code", ex.getErrorCode().toString())
                    .put("message", ex.getMessage()));
            }
            answer.put("id", id != null ? id : HttpUtils.getJSONRequestId(req));
        } catch (JSONException ex) {
            // A JSON failure while building the answer surfaces as an IOException, and no JSON
            // answer is sent.
            throw new IOException(ex);
        }
        HttpUtils.sendJSON(resp, answer);
    }

    private Object invoke(APICallParams call, HttpServletRequest req) throws WorkspaceServerException {
        Method method = calls.get(call.getMethod());
        if (method == null) {
            throw new WorkspaceServerException(ErrorCode.INVALID_CALL, "Unknown method " + call.getMethod());
        }
        APICall info = method.getAnnotation(APICall.class);
        // Every handler class must extend APIHandler. This cast happens before the try, so a
        // failure here does not become an error answer.
        APIHandler handler = (APIHandler) injector.getInstance(method.getDeclaringClass());
        handler.configuration = configuration;
        handler.productVersionInfo = productVersionInfo;
        handler.database = database;
        handler.apiChannel = req;

        Session session = database.getSession();
        // The access check, the call and the commit all share this transaction.
        Transaction tx = session.beginTransaction();
        boolean done = false;
        try {
            if (info.authRequired()) {
                // The WorkspaceServerException from checkAccess matches none of the catches below,
                // so it propagates after the finally rolls back.
                checkAccess(handler.getCurrentUser(), info.adminRole());
            }
            // A handler method takes either no parameters or a single JSONObject.
            Object result = method.getParameterTypes().length == 0
                ? method.invoke(handler)
                : method.invoke(handler, call.getParams());
            // A RuntimeException from commit is caught below as OPERATION_FAILED, with done still
            // false so the rollback runs.
            tx.commit();
            done = true;
            return result;
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof WorkspaceServerException) {
                throw (WorkspaceServerException) cause;
            }
            if (cause instanceof JSONException) {
                // Handlers that fail while reading their parameters get INVALID_PARAMETERS, and
                // the error is not logged.
                throw new WorkspaceServerException(ErrorCode.INVALID_PARAMETERS, cause.getMessage(), cause);
            }
            LogService.mainLogger().error("API call " + call.getMethod() + " failed", cause);
            // The message is the cause's toString(), for example "java.lang.IllegalStateException:
            // x".
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, String.valueOf(cause), cause);
        } catch (IllegalAccessException | RuntimeException ex) {
            LogService.mainLogger().error("API call " + call.getMethod() + " failed", ex);
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, String.valueOf(ex), ex);
        } finally {
            // The done flag stops a committed transaction from being rolled back.
            if (!done && tx.isActive()) {
                tx.rollback();
            }
            session.close();
        }
    }

    /**
     * A FULL_ADMIN may make every call, an AUDITOR only the AUDITOR calls, other users none.
     */
    public static void checkAccess(User user, AdminRole required) throws WorkspaceServerException {
        if (user == null) {
            throw new WorkspaceServerException(ErrorCode.NOT_LOGGED_IN);
        }
        AdminRole role = user.getAdminRoleEnum();
        // With required AUDITOR, both AUDITOR and FULL_ADMIN pass. With required FULL_ADMIN, an
        // AUDITOR is denied, and NONE is always denied.
        if (role != AdminRole.FULL_ADMIN && !(role == AdminRole.AUDITOR && required == AdminRole.AUDITOR)) {
            throw new WorkspaceServerException(ErrorCode.ACCESS_DENIED);
        }
    }
}
