package com.dorrinia.workspace.api;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.version.ProductVersionInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the classes holding API calls. APIServlet creates a handler per call through the
 * injector and sets these fields before it runs the call.
 */
public class APIHandler {

    protected Configuration configuration;
    protected ProductVersionInfo productVersionInfo;
    protected Database database;
    /** The request the call came on. */
    protected HttpServletRequest apiChannel;

    /**
     * The user logged in to the call's web session, or null.
     */
    protected User getCurrentUser() {
        Long userId = HttpUtils.getUserId(apiChannel);
        return userId == null ? null : (User) database.getSession().get(User.class, userId);
    }
}
