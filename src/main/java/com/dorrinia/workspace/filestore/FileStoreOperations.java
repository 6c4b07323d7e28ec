package com.dorrinia.workspace.filestore;

import com.dorrinia.workspace.filestore.params.FileParams;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Reads files from the server's file store; this server has no tenants.
 */
public class FileStoreOperations {

    private final FileStore fileStore;

    @Inject
    public FileStoreOperations(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    /**
     * Returns the stored file; a missing file gives an item that does not exist.
     */
    public FileStoreItem get(FileParams params) throws IOException {
        return fileStore.get(null, params);
    }
}
