/*
 * Supplies one fixed password and a fixed 256-bit AES key strength for every ZIP entry to a WinZip
 * AES reader or writer, ignoring the entry name.
 */
package com.dorrinia.workspace.migration;

import de.schlichtherle.truezip.crypto.param.AesKeyStrength;
import de.schlichtherle.truezip.zip.WinZipAesParameters;
import de.schlichtherle.truezip.zip.ZipKeyException;

public class CustomWinZipAesParameters implements WinZipAesParameters {
        final byte[] password;

        CustomWinZipAesParameters(byte[] password) {
            // The array is copied, so later changes to the caller's array do not alter the stored
            // password.
            this.password = password.clone();
        }

        @Override
        public byte[] getWritePassword(String name)
                throws ZipKeyException {
            return password.clone();
        }

        @Override
        public byte[] getReadPassword(String name, boolean invalid)
                throws ZipKeyException {
            // There is only one password to offer, so when the reader reports it as wrong, the
            // call ends in an exception instead of returning the same bytes again.
            if (invalid) {
                throw new ZipKeyException(name + " (invalid password)");
            }
            return password.clone();
        }

        @Override
        public AesKeyStrength getKeyStrength(String name)
                throws ZipKeyException {
            return AesKeyStrength.BITS_256;
        }

        @Override
        public void setKeyStrength(
                String name,
                AesKeyStrength keyStrength)
                throws ZipKeyException {
            // The key strength is fixed at 256 bits, so any attempt to change it fails.
            throw new UnsupportedOperationException(
                    "KeyStrength cannot be set. It's fixed.");
        }
    }
