/*
 * Describes a persistent HTML preview of an item, always named "index.html" with the content type
 * derived from that name; only the item id in the key tells previews apart.
 */
package com.dorrinia.workspace.filestore.params;

import com.dorrinia.workspace.utils.ContentTypes;

public class HtmlPreviewParams extends FileItemParams {
    
    private static final String DEFAULT_FILENAME = "index.html";

    public HtmlPreviewParams(long itemId) {
        super(ItemType.PERSISTENT_PREVIEW, itemId, ContentTypes.getTypeByFilename(DEFAULT_FILENAME));
    }

    @Override
    public String getName() {
        return DEFAULT_FILENAME;
    }
    
}
