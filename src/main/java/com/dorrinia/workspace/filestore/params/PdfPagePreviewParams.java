/*
 * Turns a page-pattern name into one page's name while keeping the source item id;
 * "42-preview-orig[%04d].png" with page 2 becomes "42-preview-orig[0002].png".
 */
package com.dorrinia.workspace.filestore.params;

import com.dorrinia.workspace.utils.ContentTypes;

public class PdfPagePreviewParams extends FileItemParams {
    
    private final String name;

    public PdfPagePreviewParams(FileItemParams params, int currentPage) {
        super(ItemType.PREVIEW, params.itemId, ContentTypes.getTypeByExtension("png"));
        name = String.format(params.getName(), currentPage);
    }
    
    @Override
    public String getName() {
        return name;
    }
    
}
