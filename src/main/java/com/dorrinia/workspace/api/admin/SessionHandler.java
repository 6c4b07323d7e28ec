/*
 * Login and logout share two pieces of state, both keyed to the HTTP session. Login stores the
 * user id under HttpUtils.USER_ID in the session. It also adds a ServerStatus.WebSession filed
 * under the session id. Logout takes that same id to drop the WebSession and then invalidates the
 * session.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.ServerStatus;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.AdminRole;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the Session.* API calls: an administrator logs in to the web session with user name and
 * password and logs out again. ServerStatus lists the logged-in web sessions.
 */
public class SessionHandler extends APIHandler {

    private final ServerStatus serverStatus;

    @Inject
    public SessionHandler(ServerStatus serverStatus) {
        this.serverStatus = serverStatus;
    }

    /**
     * authRequired is false because the caller has no session user yet. A missing userName or
     * password throws JSONException.
     */
    @APICall(method = "Session.login", authRequired = false)
    public JSONObject login(JSONObject params) throws JSONException, WorkspaceServerException {
        User user = findUser(database.getSession(), params.getString("userName"));
        // An unknown name and a wrong password get the same error text, so the reply does not show
        // which check failed.
        if (user == null || !user.checkPassword(params.getString("password"))) {
            throw new WorkspaceServerException(ErrorCode.ACCESS_DENIED, "Wrong user name or password");
        }
        // A user with a valid password but the NONE role is still refused.
        if (user.getAdminRoleEnum() == AdminRole.NONE) {
            throw new WorkspaceServerException(ErrorCode.ACCESS_DENIED, "The user is no administrator");
        }
        HttpSession session = apiChannel.getSession();
        session.setAttribute(HttpUtils.USER_ID, user.getId());
        // The remote address is taken from the current request when the entry is made.
        serverStatus.addWebSession(new ServerStatus.WebSession(session.getId(), user.getUserName(), apiChannel.getRemoteAddr()));
        return user.toAdminJSON();
    }

    @APICall(method = "Session.logout", adminRole = AdminRole.AUDITOR)
    public void logout() {
        HttpSession session = apiChannel.getSession();
        // The entry is removed before invalidate because getId on an invalidated HttpSession
        // throws IllegalStateException.
        serverStatus.removeWebSession(session.getId());
        session.invalidate();
    }

    /**
     * The enabled, not deleted user with the name, or null.
     */
    public static User findUser(Session session, String userName) {
        // uniqueResult gives null when no row matches, so a disabled or deleted user fails login
        // like an unknown name.
        return (User) session.createCriteria(User.class)
            .add(Restrictions.eq("userName", userName))
            .add(Restrictions.eq("enabled", true))
            .add(Restrictions.eq("deleted", false))
            .uniqueResult();
    }
}
