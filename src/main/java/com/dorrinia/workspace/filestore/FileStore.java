/*
 * Declares tenant-scoped storage operations: reading an item with or without content, writing from
 * a stream or through a temporary item, deleting one item or a matching group, resolving an item's
 * path, and reporting store capacity.
 */
package com.dorrinia.workspace.filestore;

import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;

import java.io.IOException;
import java.io.InputStream;

/**
 * FileStore is a common interface for file storage.
 */
public interface FileStore {

  public FileStoreItem get(String tenantId, FileItemParams params) throws IOException;

  public FileStoreItem get(String tenantId, FileItemParams params, boolean cached) throws IOException;

  public void put(String tenantId, FileItemParams params, InputStream stream) throws IOException;

  /**
   * The returned item buffers writes in a temporary file and stores them on close only after
   * setSaveOnClose was called.
   */
  public FileStoreTmpItem put(String tenantId, FileItemParams params) throws IOException;

  public boolean delete(String tenantId, FileItemParams params) throws IOException;

  public boolean deleteAll(String tenantId, DeleteParams params) throws IOException;

  public FileStoreItem getInfo(String tenantId, FileItemParams params) throws IOException;

  public String getPath(String tenantId, FileItemParams params);

  public FileStoreInfo getFileStoreInfo();

}
