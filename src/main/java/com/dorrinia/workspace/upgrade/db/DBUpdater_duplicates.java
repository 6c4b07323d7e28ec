/*
 * Upgrade step that deduplicates stored file contents. After duplicates_1.sql it creates one
 * app.file_data row per distinct content hash and points each app.files row at it. It then sets
 * app.items.file_id from the current file rows and renumbers versions per item, and runs
 * duplicates_2.sql. The duplicate files are deleted from the file store last, after all database
 * statements of this step have run without error. All three queries share one scrollable,
 * updatable Statement.
 */
package com.dorrinia.workspace.upgrade.db;

import com.dorrinia.workspace.upgrade.fs.FileStoreWrapper;
import com.dorrinia.workspace.upgrade.fs.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds duplicate files in the file store and removes them.
 */
public class DBUpdater_duplicates extends DBUpdater {

    private FileStoreWrapper fileStore;

    public DBUpdater_duplicates(FileStoreWrapper fileStore) {
        this.fileStore = fileStore;
    }

    @Override
    public void performUpgrade(Connection connection) throws Exception {
        runScript(connection, RESOURCE_BASE + "duplicates_1.sql");
        List<Long> filesToDelete;
        // Updatable so that createFileDataTable can write file_data_id back through the result
        // set; each executeQuery on this Statement closes the previous result set.
        try (Statement s = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
            filesToDelete = createFileDataTable(s);
            updateCurrentFiles(s);
            updateVersions(s);
        }

        runScript(connection, RESOURCE_BASE + "duplicates_2.sql");

        removeDuplicateFiles(filesToDelete);
    }

    /**
     * Remove files with given IDs from file store.
     * @param filesToDelete IDs of files to delete.
     * @return Total size of removed files in bytes.
     */
    private long removeDuplicateFiles(List<Long> filesToDelete) {
        // Files that no longer exist are skipped and not counted; a failed delete is logged and
        // the loop goes on.
        long savedBytes = 0;
        for (long fileId : filesToDelete) {
            File f = fileStore.getFile(fileId);
            if (f.exists()) {
                long length = f.length();
                if (f.delete()) {
                    savedBytes += length;
                    logger.info(String.format("Removed duplicate file %s", f.getAbsolutePath()));
                } else {
                    logger.info(String.format("Couldn't delete duplicate file %s", f.getAbsolutePath()));
                }
            }
        }
        return savedBytes;
    }

    /**
     * Numbers the versions of each item, ordered by major and then minor version.
     * @param s Statement
     */
    private void updateVersions(Statement s) throws SQLException {
        // Collected first so that the updates run after the whole result set is read, in ascending
        // file id order.
        Map<Long, Integer> versions = new TreeMap<Long, Integer>();
        ResultSet rs = s.executeQuery("SELECT * from app.files order by item_id, major_version, minor_version");
        // Sentinel so the first row read starts a new item.
        long lastItemId = -1;
        int counter = 1;
        while (rs.next()) {
            long itemId = rs.getLong("item_id");
            long id = rs.getLong("id");
            if (itemId != lastItemId) {
                lastItemId = itemId;
                counter = 1;
            }
            // For example, item 5 with rows (major 1, minor 0), (1, 1) and (2, 0) gets versions 1,
            // 2 and 3.
            versions.put(id, counter++);
        }
        try (PreparedStatement ps = s.getConnection().prepareStatement("update app.files set version = ? where id = ?")) {
            for (Map.Entry<Long, Integer> entry : versions.entrySet()) {
                ps.setInt(1, entry.getValue());
                ps.setLong(2, entry.getKey());
                // Each id must match exactly one row; otherwise the SQLException makes the manager
                // roll back the whole upgrade.
                if (ps.executeUpdate() == 1) {
                    //ok
                } else {
                    throw new SQLException(String.format("Couldn't update app.files, id=%d, version=%d", entry.getKey(), entry.getValue()));
                }
            }
        }
    }

    /**
     * Set current versions.
     * @param s Statement
     */
    private void updateCurrentFiles(Statement s) throws SQLException {
        try (PreparedStatement ps = s.getConnection().prepareStatement("update app.items set file_id = ? where id = ?")) {
            // One items update per current file; if two current files share an item, the later
            // update overwrites the earlier one, and a missing item throws.
            ResultSet rs = s.executeQuery("SELECT * from app.files where is_current = 1");
            while (rs.next()) {
                long itemId = rs.getLong("item_id");
                long id = rs.getLong("id");
                ps.setLong(1, id);
                ps.setLong(2, itemId);
                if (ps.executeUpdate() == 1) {
                    //ok
                } else {
                    throw new SQLException(String.format("Couldn't update app.items, id=%d, file_id=%d", itemId, id));
                }
            }
        }
    }

    /**
     * Moves files to file_data table, make them unique by their hashes.
     * @param s Statement
     * @return List of duplicate file IDs
     */
    private List<Long> createFileDataTable(Statement s) throws SQLException {
        // The first file seen with a given hash keeps its own id as its file_data id; later files
        // with that hash reuse it.
        Map<String, Long> hashes = new TreeMap<String, Long>();
        List<Long> filesToDelete = new ArrayList<Long>();
        PreparedStatement ps = s.getConnection().prepareStatement("insert into app.file_data (id, size, hash) values (?, ?, ?)");
        long maxFileDataId = 0;
        ResultSet rs = s.executeQuery("SELECT * from app.files");
        while (rs.next()) {
            long id = rs.getLong("id");
            long size = rs.getLong("size");
            // Stays null when hashing throws; the failure is only logged.
            String fileHash = null;

            try {
                fileHash = FileUtils.getFileHash(fileStore, id);
            } catch (IOException ex) {
                logger.warn(String.format("Error computing hash for file %d", id), ex);
            }

            Long fileDataId;
            // Files without a hash are never deduplicated. For example, if files 3, 7 and 9 are
            // read and 3 and 9 share a hash, file_data gets rows 3 and 7, file 9 points to 3, and
            // 9 is queued for deletion.
            if (fileHash == null || !hashes.containsKey(fileHash)) {
                fileDataId = id;
                ps.setLong(1, fileDataId);
                ps.setLong(2, size);
                ps.setString(3, fileHash);
                ps.executeUpdate();
                if (fileDataId > maxFileDataId) {
                    maxFileDataId = fileDataId;
                }
                if (fileHash != null) {
                    hashes.put(fileHash, fileDataId);
                }
            } else {
                fileDataId = hashes.get(fileHash);
                filesToDelete.add(id);
            }
            // Written through the updatable result set into the current app.files row.
            rs.updateLong("file_data_id", fileDataId);
            rs.updateRow();
        }
        ps.close();

        //set the automatic generator to the first value not being used
        s.execute(String.format("alter table app.file_data alter column id restart with %d", maxFileDataId + 1));
        return filesToDelete;
    }
}
