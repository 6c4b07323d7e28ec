/*
 * Identifies a stored file by its item id alone; the name is the id as decimal text, e.g. "42".
 */
package com.dorrinia.workspace.filestore.params;

public class FileParams extends FileItemParams {

    public FileParams(long itemId) {
        super(ItemType.FILE, itemId, null);
    }

    @Override
    public String getName() {
        return Long.toString(itemId);
    }
    
}
