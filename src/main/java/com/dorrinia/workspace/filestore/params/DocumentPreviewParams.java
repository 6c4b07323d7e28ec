/*
 * Describes a persistent PDF preview of an item. The name is always "file.pdf" and the content
 * type is looked up from that name, so only the item id in the object key tells such previews
 * apart.
 */
package com.dorrinia.workspace.filestore.params;

import com.dorrinia.workspace.utils.ContentTypes;

public class DocumentPreviewParams extends FileItemParams {
    
    private static final String DEFAULT_FILENAME = "file.pdf";
    
    public DocumentPreviewParams(long itemId) {
        super(ItemType.PERSISTENT_PREVIEW, itemId, ContentTypes.getTypeByFilename(DEFAULT_FILENAME));
    }

    @Override
    public String getName() {
        return DEFAULT_FILENAME;
    }
    
}
