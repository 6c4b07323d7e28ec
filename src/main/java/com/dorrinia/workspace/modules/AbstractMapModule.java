package com.dorrinia.workspace.modules;

import com.google.inject.servlet.ServletModule;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;

/**
 * A servlet module that maps its filters first and then serves each servlet of its map.
 */
public abstract class AbstractMapModule extends ServletModule {

    public abstract Map getMap();

    protected abstract void configureFilters();

    @Override
    protected void configureServlets() {
        configureFilters();
        for (java.util.Map.Entry<String, Class<? extends HttpServlet>> entry : getMap().getServlets().entrySet()) {
            serve(entry.getKey()).with(entry.getValue());
        }
    }

    /**
     * A regular expression matching every path that starts with none of the given prefixes.
     */
    protected String buildExcludePattern(String... prefixes) {
        StringBuilder regex = new StringBuilder("^(?!");
        for (int i = 0; i < prefixes.length; i++) {
            if (i > 0) {
                regex.append('|');
            }
            regex.append(Pattern.quote(prefixes[i]));
        }
        return regex.append(").*").toString();
    }
}
