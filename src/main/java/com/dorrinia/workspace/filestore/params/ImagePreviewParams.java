/*
 * Names an image preview of an item, with the content type looked up from the given extension.
 */
package com.dorrinia.workspace.filestore.params;

import com.dorrinia.workspace.utils.ContentTypes;

public class ImagePreviewParams extends FileItemParams {
    
    private final String extension; 
    private final Integer width;
    private final Integer height;

    public ImagePreviewParams(long itemId, String extension, Integer width, Integer height) {
        super(ItemType.PREVIEW, itemId, ContentTypes.getTypeByExtension(extension));
        this.extension = extension;
        this.width = width;
        this.height = height;
    }
    
    @Override
    public String getName() {
        // Both sizes must be set: item 42 with "jpg", 200 and 100 gives "42-preview-200x100.jpg",
        // while a missing width or height gives "42-preview-orig.jpg".
        if (width != null && height != null) {
            return String.format("%d-preview-%dx%d.%s", itemId, width, height, extension);
        } else {
            return String.format("%d-preview-orig.%s", itemId, extension);
        }
    }
    
}
