/*
 * Computes the SHA-1 hex digest of a stored file's content, finding the file by id through
 * FileStoreWrapper.
 */
package com.dorrinia.workspace.upgrade.fs;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public final class FileUtils {

    private FileUtils() {
    }

    public static String getFileHash(FileStoreWrapper fileStore, long fileId) throws IOException {

        File file = fileStore.getFile(fileId);
        // Checked first so that a missing file is reported with its absolute path.
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " not found.");
        }

        // Starts as null so the finally block can still run if opening fails; closeQuietly ignores
        // null and suppresses close errors.
        InputStream content = null;
        try {
            content = new FileInputStream(file);
            // Read errors propagate to the caller as IOException.
            return DigestUtils.shaHex(content);
        }
        finally {
            Closeables.closeQuietly(content);
        }
    }
}
