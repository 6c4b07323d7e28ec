/*
 * Identifies TIKA-type data of an item by its id; the name is the id as decimal text, e.g. "42".
 */
package com.dorrinia.workspace.filestore.params;

public class TikaParams extends FileItemParams {

    public TikaParams(long itemId) {
        super(ItemType.TIKA, itemId, null);
    }

    @Override
    public String getName() {
        return Long.toString(itemId);
    }
    
}
