/*
 * Fills in missing content hashes for file_data rows, then applies a script that depends on the
 * database type. Each file_data row with a null or empty hash is hashed from the file store. If
 * reading the content throws an IOException, the row is dropped instead: when it was an item's
 * current file, the item is moved to its newest older version that has a hash, and then the files
 * and file_data rows are deleted. Once the loop ends, Derby gets one script, and MySQL first loses
 * its hash index and then gets another script; other types get no script.
 */
package com.dorrinia.workspace.upgrade.db;

import com.dorrinia.common.db.DbUtils;
import com.dorrinia.workspace.db.DbType;
import com.dorrinia.workspace.upgrade.fs.FileStoreWrapper;
import com.dorrinia.workspace.upgrade.fs.FileUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Removes data duplicities from files table. If an entry has unknown file data, it deletes it entry and its file record, 
 * if it is the current version, set the next older version to be the current.
 */
class DBUpdater_file_data_unique extends DBUpdater {
	
	/**
	 * Selects which follow-up script performUpgrade runs after the hashing loop.
	 */
	private final DbType dbType;
	/**
	 * Holds the stored file contents that getFileHash reads by file_data id.
	 */
	private FileStoreWrapper fileStore;
	
	DBUpdater_file_data_unique(String schemaName, DbType dbType, FileStoreWrapper fileStore) {
		super(schemaName);
		this.dbType = dbType;
		this.fileStore = fileStore;
	}

	public void performUpgrade(Connection connection) throws Exception {
	    Statement stmt = null;
	    ResultSet rset = null;
	    PreparedStatement hashSetQuery = null;
	    try {
	        stmt = connection.createStatement();
	        // The LEFT JOIN keeps file_data rows that no files row references; for those rows
	        // file_id and item_id are SQL NULL, and getLong reads them back as 0.
	        rset = stmt.executeQuery("SELECT fd.id, fd.hash, fd.size, f.id file_id, f.item_id FROM " +
	        		schemaName + ".file_data fd LEFT JOIN " + schemaName + ".files f " +
	        		"ON fd.id = f.file_data_id " +
	        		"WHERE (fd.hash is null or fd.hash = '')");
	        
	        // Prepared once and reused for every row that is hashed.
	        hashSetQuery = connection.prepareStatement("UPDATE " + schemaName + ".file_data SET hash = ? WHERE id = ?");
	        

	        while (rset.next()) {
	            updateHash(connection, hashSetQuery, rset);
	        }
	    } finally {
	        DbUtils.closeSilently(hashSetQuery);
	        DbUtils.closeSilently(rset, stmt, null);
	    }
	    // Runs after the loop has hashed or removed each selected row.
	    if (dbType == DbType.DERBY) {
        	runScript(connection, RESOURCE_BASE + "file_data_unique_derby.sql");
	    } else if (dbType == DbType.MYSQL) {
            // A failure to drop the index is logged at debug level and does not stop the script.
            dropHashIndex(connection);
            runScript(connection, RESOURCE_BASE + "file_data_unique_mysql.sql");	    	
	    }
	}

	private void removeFileFromDb(Connection connection, long fileId, long fileDataId) throws SQLException {
		// A fileId of 0 comes from a NULL file_id in the join, which means there is no files row
		// to delete.
		if (fileId != 0) {
			executeUpdate(connection, "DELETE FROM " + schemaName + ".files WHERE id = " + fileId);				
		}
		// The files row is deleted first because it refers to this file_data row through
		// file_data_id.
		executeUpdate(connection,"DELETE FROM " + schemaName + ".file_data WHERE id = " + fileDataId);
	}

	private void updateHash(Connection connection, PreparedStatement hashSetQuery, ResultSet rset) throws Exception {
		long fileDataId = rset.getLong("id");
		
		try {
			// An IOException here means the content could not be read, which sends the row to the
			// removal branch below.
			String hash = FileUtils.getFileHash(fileStore, fileDataId);
			hashSetQuery.setString(1, hash);
			hashSetQuery.setLong(2, fileDataId);
			hashSetQuery.executeUpdate();
		} catch (IOException ex) {
			long itemId = rset.getLong("item_id");
			long fileId = rset.getLong("file_id");
			// Only an item whose file_id is this very file needs a new current version; older
			// versions are simply deleted.
			if ((fileId != 0) && (isFileCurrentForItem(connection, itemId, fileId))) {
				// Clearing file_id first leaves the item with NULL when no older version
				// qualifies.
				setFileToItem(connection, null, itemId);
				// The file being removed still has a null or empty hash, so the hash filter in
				// getOlderVersions keeps it out of the candidates.
				setCurrentToOlderVersion(connection, itemId, fileId, fileDataId);
			}
			removeFileFromDb(connection, fileId, fileDataId);
		}
	}
	
	private void setFileToItem(Connection connection, Long fileId, Long itemId) throws SQLException {
		// A null fileId is concatenated as "file_id = null", which sets the column to NULL.
		executeUpdate(connection, "UPDATE " + schemaName + ".items SET file_id = " + fileId + " WHERE id=" + itemId);			
	}

	private void dropHashIndex(Connection connection) {
		try (Statement stmt = connection.createStatement()) {
			stmt.execute("drop index hash_index on " + schemaName + ".file_data");
		} catch (SQLException ex) {
			logger.debug("Error (probaby not fatal) during upgrade of database.", ex);			
		}
	}

	/**
	 * Runs one command on its own Statement, which is closed as soon as the update finishes.
	 */
	protected void executeUpdate(Connection connection, String command) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.executeUpdate(command);
        }
    }
    
    private boolean isFileCurrentForItem(Connection connection, Long itemId, Long fileId) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // Returns true when at least one row matches, that is, when the item currently points
            // at this file.
            ResultSet res = stmt.executeQuery("select 1 from " + schemaName + ".items where id="+itemId+" and file_id="+fileId);
            return res.next();
        }
    }
    
    public void setCurrentToOlderVersion (Connection connection, Long itemId, Long fileId, long fileDataId) throws SQLException {
        // The returned result set is still open; its statement is closed by the try-with-resources
        // below.
        ResultSet olderVersionsRSet = getOlderVersions(connection, itemId);
        // Closing the statement closes its result set too.
        try (Statement st = olderVersionsRSet.getStatement()) {
            // Only the first row is used: if versions 5, 3 and 2 are eligible, version 5 becomes
            // current.
            if (olderVersionsRSet.next()) {
                long olderFileId = olderVersionsRSet.getLong("id");
                if (olderFileId != 0)
                	setFileToItem(connection, olderFileId, itemId);
            }
        }
    }
    
    private ResultSet getOlderVersions(Connection connection, Long itemId) throws SQLException {
        Statement st = connection.createStatement();
        // Lists the item's files that have a non-empty hash, newest version first; rows whose hash
        // was filled earlier in the loop qualify too.
        return st.executeQuery(String.format("SELECT f.id, f.file_data_id, f.version, fd.hash FROM %s.files f, %s.file_data fd WHERE f.item_id = %d AND fd.id = f.file_data_id AND fd.hash != '' and fd.hash is not null ORDER BY f.version DESC", 
                schemaName, schemaName, itemId));
    }

}
