/*
 * Base for user picture descriptors. The user id is stored as the item id, and the format decides
 * the item type and, when no extension is given, the extension and content type.
 */
package com.dorrinia.workspace.filestore.params;

import com.dorrinia.workspace.utils.ContentTypes;

public abstract class UserPictureParams extends FileItemParams {
    
    public static enum Format {
        ORIGINAL, DIRECTORY, SMALL, LARGE, PROFILE, PROFILELARGE;
        
        @Override
        public String toString() {
            return name().toLowerCase();
        }
        
        public static Format getFormat(String format) {
            // Case-insensitive lookup, so "Small" gives SMALL; an unknown name throws
            // IllegalArgumentException from valueOf.
            return Format.valueOf(format.toUpperCase());
        }
        
        public ItemType getItemType() {
            // ORIGINAL and DIRECTORY map to USER_PICTURE; SMALL, LARGE, PROFILE and PROFILELARGE
            // map to USER_PICTURE_CACHED.
            if (this != ORIGINAL && this != DIRECTORY) {
                return ItemType.USER_PICTURE_CACHED;
            } else {
                return ItemType.USER_PICTURE;
            }
        }
        
    }
    
    protected final String extension;
    protected final Format format;
    
    public UserPictureParams(long userId, String extension) {
        this(userId, Format.ORIGINAL, extension);
    }
    
    public UserPictureParams(long userId, Format format) {
        // Without an explicit extension, DIRECTORY pictures get "jpg" and every other format,
        // ORIGINAL included, gets "png".
        this(userId, format, format == Format.DIRECTORY ? "jpg" : "png");
    }
    
    private UserPictureParams(long userId, Format format, String extension) {
        super(format.getItemType(), userId, ContentTypes.getTypeByExtension(extension));
        this.extension = extension;
        this.format = format;
    }
    
}
