/*
 * Registers the servlet filters with Guice, which runs filters that match the same request in
 * registration order. Because of that order, the redirect filter runs before the configuration,
 * HTTPS redirect and authorization filters.
 */
package com.dorrinia.workspace.modules;

import com.google.inject.servlet.ServletModule;
import com.dorrinia.workspace.AuthorizationFilter;
import com.dorrinia.workspace.ConfigurationFilter;
import com.dorrinia.workspace.HttpAuthenticationFilter;
import com.dorrinia.workspace.HttpsRedirectFilter;
import com.dorrinia.workspace.migration.RedirectToSamepageFilter;

public class ServletMapModule extends AbstractMapModule {
    
    private Map map = null;    
    
    @Override
    public Map getMap() {
        // The map is created on first use, and the same instance is returned afterwards.
        if (map == null) {
            map = new ServletMap();
        }
        return map;
    }
    
    @Override
    protected void configureFilters() {
        filter("/*").through(RedirectToSamepageFilter.class);
        filterRegex(buildExcludePattern("/assets/", "/server/status")).through(ConfigurationFilter.class);
        filter("/*").through(HttpsRedirectFilter.class);
        // The authorization filters for the preview and picture servlets are added through
        // overridable hooks, so a subclass can change them without changing the rest of the order.
        doMagic();        
        filter(ServletNames.FILE, ServletNames.CALENDAR, ServletNames.DATA_EXPORT).through(HttpAuthenticationFilter.class);
    }
    
    public ServletModule.FilterKeyBindingBuilder filterAllServlets() {
        return filterRegex(buildExcludePattern(
            "/assets/",
            "/login/",
            "/admin/login/",
            "/mobile/login/")
        );
    }

    protected void doAuthFilter(){
        filter(ServletNames.PREVIEW, ServletNames.PDF_PREVIEW, ServletNames.IMAGE_PREVIEW, ServletNames.USER_PICTURE).through(AuthorizationFilter.class);        
    }
    
    protected void doMagic(){
        doAuthFilter();
    }

}
