/*
 * Gives each item's files unique version numbers and then runs files_unique.sql. For every item
 * with two or more files rows at the same version, all of that item's rows are read in order of
 * version, creation time and id. The first row keeps its version, and each later row is numbered
 * one higher than the row before it.
 */
package com.dorrinia.workspace.upgrade.db;

import com.dorrinia.common.db.DbUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Removes version duplicities from the files table by renumbering the versions
 * of every item that has several files entries with the same version number.
 */
public class DBUpdater_files_unique extends DBUpdater {
	
	DBUpdater_files_unique(String schemaName) {
		super(schemaName);
	}

	public void performUpgrade(Connection connection) throws Exception {
	    Statement stmt = null;
	    ResultSet rset = null;
	    PreparedStatement idQuery = null;
	    PreparedStatement versionUpdateQuery = null;
	    try {
	        stmt = connection.createStatement();
	        // Returns one row per (item, version) pair that occurs more than once, so an item with
	        // several such pairs appears several times.
	        rset = stmt.executeQuery("SELECT item_id, version, COUNT(id) FROM " + schemaName + ".files " +
	        		"GROUP BY item_id, version HAVING ( COUNT(id) > 1 )");
	        
	        // created_ts and id break ties between equal versions, so the order is fixed.
	        idQuery = connection.prepareStatement("SELECT id, version FROM " + schemaName + ".files " +
	        		"WHERE item_id = ? ORDER BY version, created_ts, id");
	        
	        versionUpdateQuery = connection.prepareStatement("UPDATE " + schemaName + ".files " +
	        		"SET version = ? WHERE id = ?");
	        
	        while (rset.next()) {
	            long itemId = rset.getLong("item_id");

	            idQuery.setLong(1, itemId);
	            ResultSet idResults = idQuery.executeQuery();
	            // The group query has just reported rows for this item, so an empty result is
	            // treated as an error.
	            if (!idResults.next())
	            	throw new SQLException("No results found in files table for item_id=" + itemId);

	            long firstId = idResults.getLong("id");
	            int firstVersion = idResults.getInt("version");
	            
	            logger.info("Renumbering version for item {}, starting with version {} for id {}", 
	            		itemId, firstVersion, firstId);
	            
	            // Example: versions 1, 1, 2 become 1, 2, 3; the first row is never updated.
	            int currentVersion = firstVersion + 1;
	            // When an item comes up a second time, its versions are already consecutive in
	            // this same order, so the loop writes the same values again.
	            while (idResults.next()) {
	                long id = idResults.getLong("id");	                
	                versionUpdateQuery.setInt(1, currentVersion);
	                versionUpdateQuery.setLong(2, id);
	                versionUpdateQuery.executeUpdate();
	                
	                logger.info("Set version {} for id {}", currentVersion, id);
	            
	                currentVersion++;
	            }
	        }
	    } finally {
	        DbUtils.closeSilently(versionUpdateQuery);
	        DbUtils.closeSilently(idQuery);
	        DbUtils.closeSilently(rset, stmt, null);
	    }
	    // Runs after renumbering, when every affected item has strictly increasing versions.
	    runScript(connection, RESOURCE_BASE + "files_unique.sql");
	}
}
