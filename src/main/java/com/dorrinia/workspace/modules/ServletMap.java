package com.dorrinia.workspace.modules;

import com.dorrinia.workspace.api.admin.AdminAPIServlet;
import com.dorrinia.workspace.api.admin.UploadServlet;
import com.dorrinia.workspace.api.client.ClientAPIServlet;

/**
 * The servlets of the server: the admin and client APIs and the admin's file upload.
 */
public class ServletMap extends Map {

    public ServletMap() {
        put(ServletNames.ADMIN_API, AdminAPIServlet.class);
        put(ServletNames.CLIENT_API, ClientAPIServlet.class);
        put(ServletNames.UPLOAD, UploadServlet.class);
    }
}
