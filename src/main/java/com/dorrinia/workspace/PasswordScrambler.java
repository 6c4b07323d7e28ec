package com.dorrinia.workspace;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Scrambles passwords kept in the configuration file so that they are not stored as plain text.
 * This is no encryption: it only keeps them from a casual reader.
 */
public class PasswordScrambler {

    private static final byte MASK = 0x5A;

    private PasswordScrambler() {
    }

    /**
     * @return the password's UTF-8 bytes, each XORed with a fixed mask, in Base64
     */
    public static String scramblePassword(String password) {
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= MASK;
        }
        return Base64.getEncoder().encodeToString(bytes);
    }
}
