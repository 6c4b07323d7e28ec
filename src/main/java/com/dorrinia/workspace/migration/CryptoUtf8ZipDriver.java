package com.dorrinia.workspace.migration;

import com.dorrinia.workspace.Utf8ZipDriver;

import de.schlichtherle.truezip.fs.FsModel;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriverEntry;
import de.schlichtherle.truezip.zip.ZipCryptoParameters;

import java.nio.charset.Charset;

/**
 * An {@link Utf8ZipDriver} variant which accepts a ZIP password string for
 * encryption and decryption.
 */
public class CryptoUtf8ZipDriver extends Utf8ZipDriver {

    final ZipCryptoParameters param;

    public CryptoUtf8ZipDriver(String password) {
        // A null password becomes an empty array, so the parameters object always receives a
        // non-null array to copy.
        byte[] passwordBytes = new byte[0];
        if (password != null) {
            // Encoded with the driver's ZIP charset so the key bytes match the charset used for
            // entry names.
            passwordBytes = password.getBytes(UTF_8_ZIP_CHARSET);
        }
        this.param = new CustomWinZipAesParameters(passwordBytes);
    }

    /**
     * Returns the same fixed crypto parameters for every archive.
     */
    @Override
    protected ZipCryptoParameters zipCryptoParameters(FsModel model, Charset charset) {
        return param;
    }

    @Override
    protected boolean process(final ZipDriverEntry input, final ZipDriverEntry output) {
        return false;
    }

}
