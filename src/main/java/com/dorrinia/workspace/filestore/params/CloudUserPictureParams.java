/*
 * Names user pictures for the cloud store. The original becomes "7-original", and every other
 * format becomes "7-resized-" plus the lowercase format name, e.g. "7-resized-small", with no
 * extension.
 */
package com.dorrinia.workspace.filestore.params;

public class CloudUserPictureParams extends UserPictureParams {
        
    public CloudUserPictureParams(long userId, String extension) {
        super(userId, extension);
    }
    
    public CloudUserPictureParams(long userId, Format format) {
        super(userId, format);
    }
    
    @Override
    public String getName() {
        if (Format.ORIGINAL == format) {
            return String.format("%d-original", itemId);
        } else {
            return String.format("%d-resized-%s", itemId, format.toString());
        }
    }
    
}
