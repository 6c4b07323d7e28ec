package com.dorrinia.workspace;

import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * TrueZIP's ZIP driver with UTF-8 entry names instead of the default IBM437.
 */
public class Utf8ZipDriver extends ZipDriver {

    public static final Charset UTF_8_ZIP_CHARSET = StandardCharsets.UTF_8;

    public Utf8ZipDriver() {
        super(IOPoolLocator.SINGLETON, UTF_8_ZIP_CHARSET);
    }
}
