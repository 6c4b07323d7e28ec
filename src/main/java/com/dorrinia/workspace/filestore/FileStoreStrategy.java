package com.dorrinia.workspace.filestore;

import com.dorrinia.workspace.filestore.params.FileItemParams;

/**
 * Strategy (base on the pattern) for disk layout.
 *
 */
public interface FileStoreStrategy {

  /**
   * Return object key prefix by place and id item.
   * @return string presents prefix of the key
   */
  public String getObjectKey(String tenantId, FileItemParams params);
}
