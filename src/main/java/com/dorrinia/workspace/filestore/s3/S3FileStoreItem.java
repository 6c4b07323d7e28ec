/*
 * Wraps one fetched S3 object whose content may be taken only once, and closing it aborts the
 * underlying stream.
 */
package com.dorrinia.workspace.filestore.s3;

import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.google.common.io.InputSupplier;
import com.dorrinia.workspace.filestore.FileStoreItem;

import java.io.IOException;
import java.io.InputStream;

public class S3FileStoreItem extends FileStoreItem {

    private boolean isRead = false;
    private boolean isClosed = false;
    
    public S3FileStoreItem(String path, long contentLength, String contentType, String eTag, InputSupplier<InputStream> content) {
        super(path, contentLength, contentType, eTag, content);
    }

    @Override
    public void close() throws IOException {
        // Aborting drops the connection instead of reading the remaining bytes. The cast holds
        // because S3InputSupplier returns the object's S3ObjectInputStream, and a second close
        // does nothing.
        if (!isClosed) {
            ((S3ObjectInputStream) content.getInput()).abort();
            isClosed = true;
        }
    }

    @Override
    public InputSupplier<? extends InputStream> getContent() {
        if (isRead) {
            throw new IllegalStateException("Item content has been already read.");
        }
        isRead = true;
        return super.getContent();
    }
    
}
