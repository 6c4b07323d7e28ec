/*
 * Builds object keys from the tenant id, the separator given at construction and the params' name.
 */
package com.dorrinia.workspace.filestore.s3;

import com.dorrinia.workspace.filestore.FileStoreStrategy;
import com.dorrinia.workspace.filestore.params.FileItemParams;

class S3FileStoreStrategy implements FileStoreStrategy {
    
    final static String AWS_SEPARATOR = "/";
    final static String SWIFT_SEPARATOR = "-";
    
    private final String separator;

    public S3FileStoreStrategy(String separator) {
       this.separator = separator; 
    }
    
    @Override
    public String getObjectKey(String tenantId, FileItemParams params) {
        // Preview types also include the item id: with "-", tenant t1, item 42 and name "file.pdf"
        // give "t1-42-file.pdf". Other types use tenant and name only, e.g. "t1-42" for
        // FileParams, and a null tenant prints as "null".
        if (params.getType() == FileItemParams.ItemType.PERSISTENT_PREVIEW
                || params.getType() == FileItemParams.ItemType.PREVIEW) {
            return String.format("%s%s%d%s%s", tenantId, separator, params.getItemId(), separator, params.getName());
        } else {
            return String.format("%s%s%s", tenantId, separator, params.getName());
        }
    }
}
