/*
 * VersionHandler is the only handler. getHandlers returns this public array itself, not a copy.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.api.APIScope;

/**
 * The handlers of the client API.
 */
public class ClientApiScope implements APIScope {

    public static final Class<?>[] HANDLERS = {
        VersionHandler.class
    };

    @Override
    public Class<?>[] getHandlers() {
        return HANDLERS;
    }
}
