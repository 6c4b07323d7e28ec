package com.dorrinia.workspace;

import com.dorrinia.workspace.filestore.FileStore;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.OnPremiseUserPictureParams;
import com.dorrinia.workspace.filestore.params.UserPictureParams.Format;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * Stores user pictures in the server's file store.
 */
public class UserPictures {

    private final FileStore fileStore;

    @Inject
    public UserPictures(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    /**
     * Saves a picture from the directory as the user's directory picture (stored as jpg).
     *
     * @param userId id of the user
     * @param contentType type of the picture; the directory gives none, so it may be null
     * @param length number of bytes in the stream
     * @param in picture content, closed by this call
     */
    public void saveNewPicture(long userId, String contentType, int length, InputStream in) throws IOException {
        FileItemParams params = new OnPremiseUserPictureParams(userId, Format.DIRECTORY).withLength((long) length);
        fileStore.put(null, params, in);
    }
}
