/*
 * Reads the Authorization header, decodes Basic credentials and splits them into user name and
 * password. It looks the user up in a fresh Hibernate session and checks the password. Only a
 * match passes the request on; a missing header, bad encoding, unknown user or wrong password all
 * end in the same 401 with the challenge.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.api.admin.SessionHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
 * HTTP Basic authentication against the users' passwords; a request without valid credentials
 * gets 401 and the Basic challenge.
 */
@Singleton
public class HttpAuthenticationFilter implements Filter {

    private final Database database;

    @Inject
    public HttpAuthenticationFilter(Database database) {
        this.database = database;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (authenticate(((HttpServletRequest) request).getHeader("Authorization"))) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletResponse res = (HttpServletResponse) response;
        res.setHeader("WWW-Authenticate", "Basic realm=\"Workspace\"");
        res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private boolean authenticate(String header) {
        // The scheme is compared ignoring case, so "basic " matches too; 6 is the length of "Basic
        // ".
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String credentials;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which counts as a
            // failed login.
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return false;
        }
        // Splits at the first colon, so the password may hold colons: "ann:a:b" gives user "ann"
        // and password "a:b".
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return false;
        }
        try {
            User user = SessionHandler.findUser(database.getFreshSession(), credentials.substring(0, colon));
            return user != null && user.checkPassword(credentials.substring(colon + 1));
        } finally {
            // Rolling back closes the fresh session used for the lookup, also when findUser or
            // checkPassword throws.
            database.rollbackTransaction();
        }
    }

    @Override
    public void destroy() {
    }
}
