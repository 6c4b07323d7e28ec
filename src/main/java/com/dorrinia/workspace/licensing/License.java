package com.dorrinia.workspace.licensing;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A license file. Only a file signed with the vendor's key is a valid license. This server holds
 * no such key, so {@link #verify()} refuses every file, and a license that was not verified
 * counts as expired.
 */
public class License {

    private final File file;
    private final byte[] content;

    private License(File file, byte[] content) {
        this.file = file;
        this.content = content;
    }

    /**
     * Reads a license file.
     * @throws IOException when the file cannot be read
     */
    public static License load(File file) throws IOException {
        return new License(file, Files.readAllBytes(file.toPath()));
    }

    /**
     * Checks the file's signature against the vendor's key.
     * @throws WorkspaceServerException when the signature cannot be verified: always, since this
     *         server has no vendor key
     */
    public void verify() throws WorkspaceServerException {
        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                NoopTranslator.ENGINE_TRANSLATE("The license file could not be verified.", "serverMessage"));
    }

    /**
     * @return the expiry; the expiry date is part of the signed content, so a license that was not
     *         verified has expired
     */
    public Expiration getLicenseExpires() {
        return new Expiration();
    }

    @Override
    public String toString() {
        return "License file " + file.getName() + " (" + content.length + " bytes, not verified)";
    }

    /**
     * The expiry of a license.
     */
    public static class Expiration {

        private Expiration() {
        }

        /**
         * @return true: no verified expiry date is known
         */
        public boolean isExpired() {
            return true;
        }
    }
}
