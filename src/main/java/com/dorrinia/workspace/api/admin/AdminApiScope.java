package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.api.APIScope;

/**
 * The handlers of the web admin's API.
 */
public class AdminApiScope implements APIScope {

    @Override
    public Class<?>[] getHandlers() {
        return AdminAPIServlet.HANDLERS;
    }
}
