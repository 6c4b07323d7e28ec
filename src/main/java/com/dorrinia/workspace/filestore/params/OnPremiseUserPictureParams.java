/*
 * Names user pictures for the on-premise store, keeping the stored extension for the two original
 * formats and using png for every other format.
 */
package com.dorrinia.workspace.filestore.params;

public class OnPremiseUserPictureParams extends UserPictureParams {
    
    public OnPremiseUserPictureParams(long userId, String extension) {
        super(userId, extension);
    }
    
    public OnPremiseUserPictureParams(long userId, Format format) {
        super(userId, format);
    }

    @Override
    public String getName() {
        // For example, with user 7, ORIGINAL with "jpg" gives "7-orig-c.jpg" and DIRECTORY gives
        // "7-orig-d.jpg", while SMALL gives "7-small.png" whatever the extension field holds.
        if (Format.ORIGINAL == format) {
            return String.format("%d-orig-c.%s", itemId, extension);
        } else if (Format.DIRECTORY == format) {
            return String.format("%d-orig-d.%s", itemId, extension);
        } else {
            return String.format("%d-%s.png", itemId, format.toString());
        }
    }
    
}
