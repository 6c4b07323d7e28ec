/*
 * When redirection is switched on in the migration configuration table, every request outside the
 * admin and asset paths is answered with a redirect to an external host, with the path kept under
 * a tenant prefix, or with a 404 for non-GET methods. The switch and the tenant id are read in
 * init and read again whenever either property changes, so redirection can be turned on or off
 * without a restart.
 */
package com.dorrinia.workspace.migration;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.ConfigurationChangeListener;
import com.dorrinia.workspace.utils.RequestURLBuilder;

import java.io.IOException;
import java.util.Properties;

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
 * This servlet filter redirects all requests except admin and assets ones to the samepage.io service
 */
@Singleton
public class RedirectToSamepageFilter implements Filter, ConfigurationChangeListener {
    
    private Configuration configuration;

    /**
     * These fields are volatile because the change callback writes them while request threads read
     * them.
     */
    private volatile boolean redirectEnabled;
    private volatile String tenantId;

    @Inject
    public RedirectToSamepageFilter(Configuration configuration) {
        this.configuration = configuration;
    }
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        redirectEnabled = Boolean.parseBoolean(configuration.getProperty(Migration.CNF_MIGRATION_TABLE, Migration.CNF_REDIRECT_ENABLED));
        tenantId = configuration.getProperty(Migration.CNF_MIGRATION_TABLE, Migration.CNF_TENANT_ID);

        configuration.registerOnPropertyChange(this, Migration.CNF_MIGRATION_TABLE, Migration.CNF_REDIRECT_ENABLED);
        configuration.registerOnPropertyChange(this, Migration.CNF_MIGRATION_TABLE, Migration.CNF_TENANT_ID);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!redirectEnabled) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        
        String requestURI = req.getRequestURI();
        // The path "/admin" itself and anything below "/admin/" or "/assets/" pass through
        // untouched, so admin pages and static files still work while redirection is on;
        // "/administrator" does not match.
        if (requestURI.equals("/admin")
                || requestURI.startsWith("/admin/") 
                || requestURI.startsWith("/assets/")) {
            chain.doFilter(request, response);
            return;
        }

        String method = req.getMethod();
        // A redirect is only issued for GET; any other method gets a 404 and never reaches the
        // rest of the chain.
        if (!"GET".equalsIgnoreCase(method)) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String redirectURL = new RequestURLBuilder(req)
                .setScheme("https")
                .setHostName("samepage.io")
                .setPort(443)
                .setApplicationPath("/" + tenantId + req.getRequestURI())
                .build();
        res.sendRedirect(redirectURL);
    }

    @Override
    public void onPropertiesChange(String tableName, Properties properties) {

    }

    @Override
    public void onPropertyChange(String tableName, String property, String newValue) {
        redirectEnabled = Boolean.parseBoolean(configuration.getProperty(Migration.CNF_MIGRATION_TABLE, Migration.CNF_REDIRECT_ENABLED));
        tenantId = configuration.getProperty(Migration.CNF_MIGRATION_TABLE, Migration.CNF_TENANT_ID);
    }

    @Override
    public void destroy() {
        
    }
    
}
