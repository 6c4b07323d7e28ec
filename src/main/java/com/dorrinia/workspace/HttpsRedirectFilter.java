/*
 * Reads the configuration on every request, so a changed key takes effect on the next request.
 * Secure requests, and all requests while the flag is off, pass unchanged. Other requests get a
 * redirect to a URL that RequestURLBuilder builds from the request with scheme https and the
 * configured port.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.utils.RequestURLBuilder;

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
 * Redirects plain HTTP requests to HTTPS when the configuration asks for it: table
 * {@value #CNF_TABLE}, key {@value #CNF_REDIRECT} "true", the HTTPS port in key
 * {@value #CNF_HTTPS_PORT} (default 443). Off by default.
 */
@Singleton
public class HttpsRedirectFilter implements Filter {

    public static final String CNF_TABLE = "Server";
    public static final String CNF_REDIRECT = "RedirectToHttps";
    public static final String CNF_HTTPS_PORT = "HttpsPort";

    private final Configuration configuration;

    @Inject
    public HttpsRedirectFilter(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // parseBoolean gives true only for "true" in any case, so a missing key (null) or any
        // other text keeps redirection off.
        if (request.isSecure() || !Boolean.parseBoolean(configuration.getProperty(CNF_TABLE, CNF_REDIRECT))) {
            chain.doFilter(request, response);
            return;
        }
        // A missing key falls back to 443; e.g. "8443" sends the client to https on port 8443.
        String port = configuration.getProperty(CNF_TABLE, CNF_HTTPS_PORT);
        ((HttpServletResponse) response).sendRedirect(new RequestURLBuilder((HttpServletRequest) request)
            .setScheme("https")
            .setPort(port == null ? 443 : Integer.parseInt(port))
            .build());
    }

    @Override
    public void destroy() {
    }
}
