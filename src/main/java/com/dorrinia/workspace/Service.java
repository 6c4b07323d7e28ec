package com.dorrinia.workspace;

/**
 * A service started with the server: init() when the server starts, shutdown() when it stops.
 */
public interface Service {

    void init();

    void shutdown();
}
