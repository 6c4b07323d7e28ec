package com.dorrinia.workspace;

import java.util.Properties;

/**
 * Told about changes of the configuration it registered for.
 */
public interface ConfigurationChangeListener {

    /**
     * A whole table changed.
     */
    void onPropertiesChange(String tableName, Properties properties);

    /**
     * One property changed.
     */
    void onPropertyChange(String tableName, String property, String newValue);
}
