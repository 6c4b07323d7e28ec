/*
 * Checks on each request whether setup is done and keeps the answer in a volatile flag, so the
 * database is only asked until setup is found done. Requests to /admin or below always pass, which
 * keeps setup reachable. Other requests before setup are redirected to the admin.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.setup.SetupHandler;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Until setup has created the first administrator, sends every request outside the admin's
 * paths (/admin and below) to the admin.
 */
@Singleton
public class ConfigurationFilter implements Filter {

    private final Database database;
    private volatile boolean setUp;

    @Inject
    public ConfigurationFilter(Database database) {
        this.database = database;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        // Strips the context path, e.g. context "/ws" and URI "/ws/admin/users" give
        // "/admin/users", which passes.
        String path = req.getRequestURI().substring(req.getContextPath().length());
        // The flag and path tests come before isSetUp, so once setup is done, and for every admin
        // request, the database is not touched.
        if (setUp || path.equals("/admin") || path.startsWith("/admin/") || isSetUp()) {
            chain.doFilter(request, response);
            return;
        }
        ((HttpServletResponse) response).sendRedirect(req.getContextPath() + "/admin/");
    }

    private boolean isSetUp() {
        try {
            setUp = SetupHandler.isDone(database.getFreshSession());
        } finally {
            // Rolling back ends and closes the fresh session opened just above, even when isDone
            // throws; the read needs no commit.
            database.rollbackTransaction();
        }
        return setUp;
    }

    @Override
    public void destroy() {
    }
}
