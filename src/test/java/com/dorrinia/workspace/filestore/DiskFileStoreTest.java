/*
 * Runs the shared FileStoreJobs tests on the store bound for an empty configuration, which these
 * checks show keeps files on disk under the home's data folder. It also adds two cases that depend
 * on the disk layout: a save that cannot be moved into place, and user pictures chosen by
 * modification time.
 */
package com.dorrinia.workspace.filestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.filestore.params.OnPremiseUserPictureParams;
import com.dorrinia.workspace.filestore.params.UserPictureParams.Format;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class DiskFileStoreTest extends FileStoreJobs {

    @Override
    protected String settings() {
        return "";
    }

    @Override
    protected boolean storedAt(String path) {
        // True only for a regular file somewhere under home/data.
        return path.startsWith(new File(home, "data").getPath()) && new File(path).isFile();
    }

    @Override
    protected void checkInfo(FileStoreInfo info) {
        assertEquals(new File(home, "data").getPath(), info.getLocation());
        // Free space must be positive and no more than total space.
        assertTrue(info.getFreeSpace() > 0 && info.getFreeSpace() <= info.getTotalSpace());
    }

    @Test(expected = IOException.class)
    public void savedItemThatCannotBeMovedIsReported() throws IOException {
        // getPath gives where item 114 will be stored; a directory with a child in it is placed
        // there, and saving on close must then fail with an IOException.
        File target = new File(store.getPath(null, new FileParams(114)));
        new File(target, "in-the-way").mkdirs();
        FileStoreTmpItem tmpItem = store.put(null, new FileParams(114));
        tmpItem.getOutput().write(png(2));
        tmpItem.setSaveOnClose();
        tmpItem.close();
    }

    @Test
    public void newestPictureOfTheBaseNameWins() throws IOException {
        injector.getInstance(UserPictures.class).saveNewPicture(111, null, png(2).length, new ByteArrayInputStream(png(2)));
        // A second picture with the same base name is written next to the one saveNewPicture
        // stored. Moving its modification time a minute before and then a minute after now shows
        // that get returns whichever file was modified last.
        File older = new File(home, "data/user-pictures/111-orig-d.png");
        Files.write(png(1), older);
        older.setLastModified(System.currentTimeMillis() - 60000);
        OnPremiseUserPictureParams params = new OnPremiseUserPictureParams(111, Format.DIRECTORY);
        assertArrayEquals(png(2), read(store.get(null, params)));
        older.setLastModified(System.currentTimeMillis() + 60000);
        assertArrayEquals(png(1), read(store.get(null, params)));
        assertEquals("image/png", store.get(null, params).getContentType());
    }
}
