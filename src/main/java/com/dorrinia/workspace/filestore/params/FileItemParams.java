/*
 * Base for descriptors that each identify one stored object. A subclass fixes the item type, which
 * selects the bucket, and supplies the name, which becomes part of the object key. Type, item id
 * and content type are set at construction, while the length is added later through withLength.
 * Only multipart subclasses answer the page getters; here they throw.
 */
package com.dorrinia.workspace.filestore.params;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

public abstract class FileItemParams {
    
    public static enum ItemType {
        FILE,
        PERSISTENT_PREVIEW,
        PREVIEW,
        TIKA,
        USER_PICTURE,
        USER_PICTURE_CACHED,
    }
    
    protected final ItemType type;
    protected final long itemId;
    protected final String contentType;
    /**
     * Null until withLength is called, and S3FileStore.put rejects params that still have no
     * length.
     */
    protected Long length;
    
    protected FileItemParams(ItemType type, long itemId, String contentType) {
        this.type = type;
        this.itemId = itemId;
        this.contentType = contentType;
    }
    
    public abstract String getName();

    public ItemType getType() {
        return type;
    }

    public long getItemId() {
        return itemId;
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public Long getLength() {
        return length;
    }
    
    public FileItemParams withLength(Long length) {
        this.length = length;
        return this;
    }
    
    public boolean isMultipart() {
        return false;
    }
    
    public int getFirstPage() {
        throw new UnsupportedOperationException("Not multipart file item!");
    }
    
    public int getLastPage() {
        throw new UnsupportedOperationException("Not multipart file item!");
    }
    
    /**
     * Returns "tmp-" plus a SHA-1 hex digest over the tenant id (skipped when null), the name and
     * the current time in milliseconds, so calls made in different milliseconds give different
     * names.
     */
    public String getTmpFilename(String tenantId) {
        Hasher hasher = Hashing.sha1().newHasher();
        if (tenantId != null) {
            hasher.putString(tenantId);
        }
        HashCode hash = hasher.putString(getName()).putLong(System.currentTimeMillis()).hash();
        return "tmp-" + hash.toString();
    }
}
