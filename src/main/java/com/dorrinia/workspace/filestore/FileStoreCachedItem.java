package com.dorrinia.workspace.filestore;

import com.google.common.io.Files;
import com.google.common.io.InputSupplier;
import com.dorrinia.workspace.filestore.params.FileItemParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Item in file store.
 * Item content is stored in tmp directory on disk.
 */
public class FileStoreCachedItem extends FileStoreItem {

  private final File tmpFile;

  public FileStoreCachedItem(String path, long contentLength,
                             String contentType, String eTag,
                             final InputSupplier<InputStream> content,
                             final String tenantId, final FileItemParams params, File workDir) throws IOException {

    super(path, contentLength, contentType, eTag);
    // The temp name starts with the one the params give for the tenant; createTempFile makes it
    // unique, so every cached copy of one item in one workDir has a file of its own.
    tmpFile = File.createTempFile(params.getTmpFilename(tenantId), null, workDir);

    // The content is copied eagerly. The source supplier is no longer needed once this returns.
    Files.copy(content, tmpFile);
  }

  @Override
  public InputSupplier<? extends InputStream> getContent() {
    // Every call opens a new stream over the copy. The copy is valid only until close().
    return Files.newInputStreamSupplier(tmpFile);
  }

  /**
   * Delete the underlying tmpFile.
   *
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void close() throws IOException {
    if (tmpFile.exists()) {
      tmpFile.delete();
    }
    super.close();
  }
}
