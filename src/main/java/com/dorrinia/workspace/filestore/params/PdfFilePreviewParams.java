/*
 * Describes PNG previews of a page range of a PDF item. Its name is a pattern rather than a final
 * name: for a range it keeps a literal %04d that PdfPagePreviewParams later fills with one page
 * number. Because it reports itself as multipart, S3FileStore.put refuses to upload it directly.
 */
package com.dorrinia.workspace.filestore.params;

import com.dorrinia.workspace.utils.ContentTypes;

public class PdfFilePreviewParams extends FileItemParams {

    protected final int firstPage;
    protected final int lastPage;
    protected final Integer width;
    protected final Integer height;
    protected final int dpi;

    public PdfFilePreviewParams(long itemId, int firstPage, int lastPage, Integer width, Integer height, int dpi) {
        super(ItemType.PREVIEW, itemId, ContentTypes.getTypeByExtension("png"));
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    @Override
    public String getName() {
        // Item 42 at dpi 72 and 200x100 for page 3 only gives "42-preview-72-200x100[0003].png";
        // with no sizes and dpi 0, pages 1 to 3 give "42-preview-orig[%04d].png".
        if (width != null && height != null) {
            return String.format("%d-preview-%d-%dx%d[%s].png", itemId, dpi, width, height, getPageFormatter());
        } else if (dpi == 0) {
            return String.format("%d-preview-orig[%s].png", itemId, getPageFormatter());
        } else {
            return String.format("%d-preview-%d-orig[%s].png", itemId, dpi, getPageFormatter());
        }
    }

    @Override
    public boolean isMultipart() {
      return true;
    }

    @Override
    public int getFirstPage() {
        return firstPage;
    }

    @Override
    public int getLastPage() {
        return lastPage;
    }

    private String getPageFormatter() {
        // A range leaves the placeholder unformatted for a later per-page String.format, while a
        // single page is padded to four digits right away.
        return firstPage != lastPage ? "%04d" : String.format("%04d", firstPage);
    }

}
