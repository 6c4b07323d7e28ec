/*
 * The user is checked before any byte of the body is read. The user id comes from the request, and
 * the User is loaded through a fresh database session. If checkAccess for the AUDITOR role throws,
 * the response is 403 and no file is written.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIServlet;
import com.dorrinia.workspace.login.AdminRole;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the body of an administrator's POST as a new file in the servlet context's temp directory
 * and answers its id (the file name), which API calls such as Server.uploadLicense take as fileId.
 */
@Singleton
public class UploadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final Database database;

    @Inject
    public UploadServlet(Database database) {
        this.database = database;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Long userId = HttpUtils.getUserId(req);
        try {
            // Without a user id no database session is opened, and checkAccess receives null.
            User user = userId == null ? null : (User) database.getFreshSession().get(User.class, userId);
            APIServlet.checkAccess(user, AdminRole.AUDITOR);
        } catch (WorkspaceServerException ex) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        } finally {
            // The rollback runs on both the pass and the fail path, but only when a lookup was
            // made.
            if (userId != null) {
                database.rollbackTransaction();
            }
        }
        File tempdir = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
        // A random UUID names each upload, so uploads do not collide in the shared temp directory.
        String id = UUID.randomUUID().toString();
        FileUtils.copyInputStreamToFile(req.getInputStream(), new File(tempdir, id));
        resp.setContentType("text/plain");
        // The id is written as the whole plain-text body with no trailing newline.
        resp.getWriter().write(id);
    }
}
