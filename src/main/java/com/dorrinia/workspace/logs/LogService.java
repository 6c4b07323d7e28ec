/*
 * Holds the server's loggers as static SLF4J instances, each made once when the class loads and
 * named below "workspace", and hands them out through static getters. configLog writes at info
 * level through the same logger that configLogger returns.
 */
package com.dorrinia.workspace.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's loggers.
 */
public class LogService {

    /**
     * The dotted names under workspace let a logging backend set the output and level of each area
     * apart, or of all of them at once.
     */
    private static final Logger MAIN = LoggerFactory.getLogger("workspace");
    private static final Logger BACKUP_DEBUG = LoggerFactory.getLogger("workspace.backup");
    private static final Logger DIRECTORY_DEBUG = LoggerFactory.getLogger("workspace.directory");
    private static final Logger CONFIG = LoggerFactory.getLogger("workspace.config");
    private static final Logger LICENSING_DEBUG = LoggerFactory.getLogger("workspace.licensing");

    private LogService() {
    }

    public static Logger mainLogger() {
        return MAIN;
    }

    public static Logger backupDebugLogger() {
        return BACKUP_DEBUG;
    }

    public static Logger directoryDebugLogger() {
        return DIRECTORY_DEBUG;
    }

    /** Logs changes of the configuration made by administrators. */
    public static Logger configLogger() {
        return CONFIG;
    }

    public static Logger licensingDebugLogger() {
        return LICENSING_DEBUG;
    }

    /**
     * Logs a change of the configuration.
     */
    public static void configLog(String message) {
        CONFIG.info(message);
    }
}
