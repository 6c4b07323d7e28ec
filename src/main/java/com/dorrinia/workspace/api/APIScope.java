package com.dorrinia.workspace.api;

/**
 * The handler classes whose calls an API servlet serves.
 */
public interface APIScope {

    Class<?>[] getHandlers();
}
