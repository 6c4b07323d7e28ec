package com.dorrinia.workspace.setup;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.AdminRole;

import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the setup of a new server: the call that creates the first administrator.
 */
public class SetupHandler extends APIHandler {

    /**
     * Creates the first administrator (FULL_ADMIN) from userName, password and the optional
     * fullName and email; refused once an administrator exists.
     */
    @APICall(method = "Setup.createAdmin", authRequired = false)
    public JSONObject createAdmin(JSONObject params) throws JSONException, WorkspaceServerException {
        Session session = database.getSession();
        if (isDone(session)) {
            throw new WorkspaceServerException(ErrorCode.INVALID_CALL, "The server is set up already");
        }
        User user = new User();
        user.setUserName(params.getString("userName"));
        user.setPassword(params.getString("password"));
        user.setFullName(params.optString("fullName", user.getUserName()));
        user.setEmailAddress(params.optString("email", null));
        user.setAdminRoleEnum(AdminRole.FULL_ADMIN);
        session.save(user);
        return user.toAdminJSON();
    }

    /**
     * @return true once a FULL_ADMIN user exists
     */
    public static boolean isDone(Session session) {
        Number admins = (Number) session.createCriteria(User.class)
            .add(Restrictions.eq("adminRole", AdminRole.FULL_ADMIN))
            .add(Restrictions.eq("deleted", false))
            .setProjection(Projections.rowCount())
            .uniqueResult();
        return admins.longValue() > 0;
    }
}
