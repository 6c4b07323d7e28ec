package com.dorrinia.workspace.modules;

import com.google.inject.AbstractModule;

/**
 * Binds the program's services.
 */
public class ServicesModule extends AbstractModule {

    @Override
    protected void configure() {
    }
}
