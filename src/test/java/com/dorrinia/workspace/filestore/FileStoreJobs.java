/*
 * Abstract JUnit base for file store tests. Before each test it writes the subclass's settings()
 * as workspace.properties in a fresh temporary home, points workspace.home at that home while the
 * ServicesModule injector and the FileStore are created, and keeps both for the tests. The tests
 * put, read, delete and inspect items through the store, using png(), read() and tmpFiles() to
 * check the results. Subclasses supply the configuration and decide, through storedAt and
 * checkInfo, what a stored path and the store info must look like.
 */
package com.dorrinia.workspace.filestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.filestore.params.ImagePreviewParams;
import com.dorrinia.workspace.filestore.params.OnPremiseUserPictureParams;
import com.dorrinia.workspace.filestore.params.PdfFilePreviewParams;
import com.dorrinia.workspace.filestore.params.PdfPagePreviewParams;
import com.dorrinia.workspace.filestore.params.TikaParams;
import com.dorrinia.workspace.filestore.params.UserPictureParams.Format;
import com.dorrinia.workspace.modules.ServicesModule;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of a file store, run on the store the server binds for the settings of a subclass.
 */
public abstract class FileStoreJobs {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File home;
    protected Injector injector;
    protected FileStore store;

    /** Lines of the configuration file. */
    protected abstract String settings() throws IOException;

    /** Whether the stored file lies at the path the store gives. */
    protected abstract boolean storedAt(String path);

    /**
     * Asserts the location and the space figures that the subclass's backend reports.
     */
    protected abstract void checkInfo(FileStoreInfo info);

    @Before
    public void startStore() throws IOException {
        home = tmp.newFolder("home");
        Files.write(settings(), new File(home, "workspace.properties"), Charsets.UTF_8);
        // The old value is restored in finally, so after setup the JVM's workspace.home is what it
        // was before, even if creating the store fails.
        String previous = System.setProperty("workspace.home", home.getPath());
        try {
            injector = Guice.createInjector(new ServicesModule());
            store = injector.getInstance(FileStore.class);
        } finally {
            if (previous == null) {
                System.clearProperty("workspace.home");
            } else {
                System.setProperty("workspace.home", previous);
            }
        }
    }

    /**
     * Encodes a black size-by-size RGB image as PNG. Different sizes give different bytes, which
     * tests use to tell stored contents apart.
     */
    public static byte[] png(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Reads the whole content and closes only the stream; the item itself is left for the caller
     * to close.
     */
    static byte[] read(FileStoreItem item) throws IOException {
        InputStream in = item.getContent().getInput();
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }

    void put(FileItemParams params, byte[] data) throws IOException {
        // The params carry the data length before the bytes are streamed in.
        store.put(null, params.withLength((long) data.length), new ByteArrayInputStream(data));
    }

    long tmpFiles() throws IOException {
        // Counts every path under home whose file name starts with tmp-, so that tests can check
        // that temporary copies are gone.
        return java.nio.file.Files.walk(home.toPath()).filter(p -> p.getFileName().toString().startsWith("tmp-")).count();
    }

    @Test
    public void putAndGetAsTheExportDoes() throws IOException {
        byte[] data = png(3);
        put(new FileParams(101), data);
        // Reads through FileStoreOperations rather than the store directly. A plain file comes
        // back as application/octet-stream, with the same etag that getInfo gives.
        FileStoreItem item = injector.getInstance(FileStoreOperations.class).get(new FileParams(101));
        assertTrue(item.exists());
        assertArrayEquals(data, read(item));
        assertEquals(data.length, item.getContentLength());
        assertEquals("application/octet-stream", item.getContentType());
        assertEquals(store.getInfo(null, new FileParams(101)).getEtag(), item.getEtag());
        item.close();
    }

    @Test
    public void getInfo() throws IOException {
        FileItemParams params = new ImagePreviewParams(102, "png", null, null);
        put(params, png(2));
        FileStoreItem info = store.getInfo(null, params);
        assertTrue(info.exists());
        assertEquals(png(2).length, info.getContentLength());
        assertEquals("image/png", info.getContentType());
        // getInfo returns existence, length and type without any content.
        assertNull(info.getContent());
        put(params, png(5));
        // Storing different bytes under the same params must change the etag.
        assertNotEquals(info.getEtag(), store.getInfo(null, params).getEtag());
    }

    @Test
    public void delete() throws IOException {
        put(new FileParams(103), png(2));
        assertTrue(store.delete(null, new FileParams(103)));
        assertFalse(store.get(null, new FileParams(103)).exists());
    }

    @Test
    public void deleteAllPreviewsOfOneItem() throws IOException {
        put(new ImagePreviewParams(104, "png", null, null), png(2));
        put(new ImagePreviewParams(104, "png", 2, 2), png(2));
        put(new ImagePreviewParams(204, "png", null, null), png(2));
        // Deleting previews of item 104 removes both its sizes but leaves the preview of item 204.
        assertTrue(store.deleteAll(null, new DeleteParams(FileItemParams.ItemType.PREVIEW, 104)));
        assertFalse(store.getInfo(null, new ImagePreviewParams(104, "png", null, null)).exists());
        assertFalse(store.getInfo(null, new ImagePreviewParams(104, "png", 2, 2)).exists());
        assertTrue(store.getInfo(null, new ImagePreviewParams(204, "png", null, null)).exists());
    }

    @Test
    public void getPath() throws IOException {
        put(new FileParams(105), png(2));
        assertTrue(storedAt(store.getPath(null, new FileParams(105))));
    }

    @Test
    public void getFileStoreInfo() {
        checkInfo(store.getFileStoreInfo());
    }

    @Test
    public void cachedGetDropsItsCopyOnClose() throws IOException {
        put(new FileParams(106), png(3));
        // Passing true asks for a cached copy; only a FileStoreCachedItem leaves one tmp- file
        // while it is open, and none must remain after close.
        FileStoreItem item = store.get(null, new FileParams(106), true);
        assertEquals(item instanceof FileStoreCachedItem ? 1 : 0, tmpFiles());
        assertArrayEquals(png(3), read(item));
        item.close();
        assertEquals(0, tmpFiles());
    }

    @Test
    public void directoryPictureOfAUser() throws IOException {
        byte[] photo = png(4);
        injector.getInstance(UserPictures.class).saveNewPicture(107, null, photo.length, new ByteArrayInputStream(photo));
        FileStoreItem item = store.get(null, new OnPremiseUserPictureParams(107, Format.DIRECTORY));
        assertArrayEquals(photo, read(item));
        item.close();
    }

    @Test
    public void pngStreamBecomesPagePreviews() throws IOException {
        // The params cover pages 3 to 5, so the three PNGs written back to back into one stream
        // are split and saved as pages 3, 4 and 5, and page p holds png(p - 2). No page 6 is
        // stored.
        PdfFilePreviewParams params = new PdfFilePreviewParams(108, 3, 5, null, null, 0);
        FileStoreTmpItem tmpItem = store.put(null, params);
        OutputStream out = tmpItem.getOutput();
        for (int size = 1; size <= 3; size++) {
            out.write(png(size));
        }
        // setSaveOnClose makes close store the data; close must also remove the temporary file.
        tmpItem.setSaveOnClose();
        tmpItem.close();
        for (int page = 3; page <= 5; page++) {
            FileStoreItem item = store.get(null, new PdfPagePreviewParams(params, page));
            assertArrayEquals(png(page - 2), read(item));
            item.close();
        }
        assertFalse(store.getInfo(null, new PdfPagePreviewParams(params, 6)).exists());
        assertEquals(0, tmpFiles());
    }

    @Test
    public void streamThatIsNotPngSavesNothing() throws IOException {
        PdfFilePreviewParams params = new PdfFilePreviewParams(109, 1, 2, null, null, 0);
        FileStoreTmpItem tmpItem = store.put(null, params);
        // Bytes that are not PNG produce no page, and still leave no temporary file.
        tmpItem.getOutput().write("not an image".getBytes());
        tmpItem.setSaveOnClose();
        tmpItem.close();
        assertFalse(store.getInfo(null, new PdfPagePreviewParams(params, 1)).exists());
        assertEquals(0, tmpFiles());
    }

    @Test
    public void missingItemDoesNotExist() throws IOException {
        // A missing item reports exists() as false instead of throwing, both for get and for
        // getInfo.
        assertFalse(store.get(null, new FileParams(110)).exists());
        assertFalse(store.getInfo(null, new TikaParams(110)).exists());
    }
}
