/*
 * Turns a numeric file id into its path on disk under the configured data and files directories,
 * with files fanned out across subdirectories by id.
 */
package com.dorrinia.workspace.upgrade.fs;

import com.dorrinia.workspace.upgrade.db.DbUpgradeConfig;

import java.io.File;

public class FileStoreWrapper {

    private final DbUpgradeConfig config;

    public FileStoreWrapper(DbUpgradeConfig config) {
        this.config = config;
    }

    /**
     * For example, id 1234 resolves to <data>/<files>/34/1234, and a negative id keeps its sign in
     * the remainder.
     */
    public File getFile(long fileId) {
        // files are spread into subdirectories by fileId % 100: <data>/<files>/<fileId % 100>/<fileId>
        String filePath = String.format("%s%s%s%s%d%s%d", config.getDataDirectory(), File.separator, config.getFilesDirectory(),
                File.separator, fileId % 100, File.separator, fileId);
        return new File(filePath);
    }
}
