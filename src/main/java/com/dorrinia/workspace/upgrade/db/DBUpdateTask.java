package com.dorrinia.workspace.upgrade.db;

import java.sql.Connection;

/**
 * Represents a single database upgrade step.
 */
public interface DBUpdateTask {
    /**
     * Runs one upgrade step on the given connection. The caller owns the transaction and commits
     * or rolls it back.
     */
    void performUpgrade(Connection connection) throws Exception;
}
