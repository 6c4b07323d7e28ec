package com.dorrinia.workspace.modules;

import java.util.LinkedHashMap;

import javax.servlet.http.HttpServlet;

/**
 * The servlets a module serves, by URL pattern, in the order they were added.
 */
public class Map {

    private final java.util.Map<String, Class<? extends HttpServlet>> servlets = new LinkedHashMap<>();

    protected void put(String urlPattern, Class<? extends HttpServlet> servlet) {
        servlets.put(urlPattern, servlet);
    }

    public java.util.Map<String, Class<? extends HttpServlet>> getServlets() {
        return servlets;
    }
}
