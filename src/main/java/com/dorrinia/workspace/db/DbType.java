package com.dorrinia.workspace.db;

/**
 * Enum for type of DB (eg MySQL, Apache Derby).
 */
public enum DbType {

    /**
     * toString gives the lowercase ID used in script file names, e.g.
     * "external_sharing_derby.sql".
     */
    DERBY {
        @Override
        public String toString() {
            /* lowercase IDs */
            return ("derby");
        }
    },
    MYSQL {
        @Override
        public String toString() {
            /* lowercase IDs */
            return ("mysql");
        }
    };
}
