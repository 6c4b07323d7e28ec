/*
 * Passes a request down the chain when its web session holds a user id, as HttpUtils.getUserId
 * reads it; otherwise it answers 401 and the chain is not called.
 */
package com.dorrinia.workspace;

import java.io.IOException;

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
 * Lets through only requests of a web session a user has logged in to; others get 401.
 */
@Singleton
public class AuthorizationFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // getUserId asks for the session with getSession(false), so a request without a session is
        // refused and no new session is created for it.
        if (HttpUtils.getUserId((HttpServletRequest) request) == null) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
