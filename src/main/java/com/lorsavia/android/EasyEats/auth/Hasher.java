/*
 * Turns any string into a 64-character lowercase hex SHA-256 digest; DownloadTask also uses it to
 * turn URLs into file names.
 */
package com.lorsavia.android.EasyEats.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for request signatures.
 */
public class Hasher {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Lowercase hex of the SHA-256 of s in UTF-8. */
    public static String hash(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime has SHA-256.
            throw new IllegalStateException(e);
        }
        // String.valueOf makes a null argument hash as the four characters "null" instead of
        // throwing.
        byte[] bytes = digest.digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two hex digits, high nibble first. The & 0xf drops the sign bits
            // that the shift carries in, so the byte 0xAB (-85) gives "ab".
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
