/*
 * Splits a byte stream holding PNG images back to back into one InputStream per image, as
 * PngInputStreamIterator serves them, and checks its contract. Parts come out in order, and the
 * iterator stops at the first bytes that are not a PNG image. A part has to be read to its end
 * before hasNext is called again or the part is closed, or both of those throw. A cut image either
 * reads short and then fails on close, or fails while it is being read.
 */
package com.dorrinia.workspace.filestore.streams;

import static com.dorrinia.workspace.filestore.FileStoreJobs.png;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Test;

public class PngStreamsTest {

    /**
     * Joins the arrays into one in-memory stream; with no arguments the stream is empty.
     */
    static PngInputStreamIterator parts(byte[]... data) {
        return new PngInputStreamIterator(new ByteArrayInputStream(Bytes.concat(data)));
    }

    static byte[] readByteByByte(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the single-byte read, which returns -1 at the end, so the second part goes through
        // a different read path than ByteStreams.toByteArray.
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void eachPartIsOneWholeImageUpToWhatIsNotPng() throws IOException {
        PngInputStreamIterator iter = parts(png(1), png(9), "tail".getBytes());
        InputStream first = iter.next();
        assertArrayEquals(png(1), ByteStreams.toByteArray(first));
        // Closing a part that was read to its end does not throw.
        first.close();
        assertArrayEquals(png(9), readByteByByte(iter.next()));
        assertFalse(iter.hasNext());
    }

    @Test
    public void streamsThatAreNotPngHaveNoParts() throws IOException {
        assertFalse(parts().hasNext());
        assertFalse(parts("GIF89a and more".getBytes()).hasNext());
        try {
            // Seven bytes are one short of the eight-byte PNG signature, so no part starts and
            // next throws instead of returning a stream.
            parts(Arrays.copyOf(png(1), 7)).next();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void aPartMustBeReadToItsEnd() throws IOException {
        PngInputStreamIterator iter = parts(png(1), png(2));
        InputStream first = iter.next();
        assertEquals(0x89, first.read());
        try {
            iter.hasNext();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            first.close();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void aCutImageEndsShortAndCannotBeClosed() throws IOException {
        byte[] image = png(3);
        InputStream part = parts(Arrays.copyOf(image, image.length - 2)).next();
        assertEquals(image.length - 2, ByteStreams.toByteArray(part).length);
        try {
            part.close();
            fail();
        } catch (IOException expected) {
        }
        try {
            ByteStreams.toByteArray(parts(Arrays.copyOf(image, image.length - 6)).next());
            fail();
        } catch (IOException expected) {
        }
    }
}
