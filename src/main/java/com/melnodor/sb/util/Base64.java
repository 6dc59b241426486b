/*
 * Encodes a slice of a byte array as standard, padded Base64 text through java.util.Base64.
 */
package com.melnodor.sb.util;

/**
 * Base64 text of binary data (the standard alphabet, with padding).
 */
public final class Base64 {

    private Base64() {
    }

    /** Encodes len bytes of b from off. */
    public static String encodeBytes(byte[] b, int off, int len) {
        // The slice is copied out first because the encoder here takes a whole array.
        return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(b, off, off + len));
    }
}
