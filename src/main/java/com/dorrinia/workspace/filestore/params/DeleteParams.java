/*
 * Names an item by its id plus a trailing dash, e.g. "42-", so the resulting object key serves as
 * a prefix for bulk deletion.
 */
package com.dorrinia.workspace.filestore.params;

public class DeleteParams extends FileItemParams {

    public DeleteParams(FileItemParams.ItemType type, long itemId) {
        super(type, itemId, null);
    }
    
    @Override
    public String getName() {
        return String.format("%d-", itemId);
    }
    
}
