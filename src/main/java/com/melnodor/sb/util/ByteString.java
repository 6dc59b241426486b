/*
 * Wraps a byte array in an immutable value whose equality and hash come from its contents, so it
 * can key hash maps. Both the constructor and getBytes copy the array, so no caller ever holds the
 * internal one and the hash stays fixed.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable byte string with value equality, usable as a map key (e.g. for
 * hashes and connection ids).
 */
public final class ByteString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    /** A byte string of a copy of the bytes. */
    public ByteString(byte[] bytes) {
        // Copying here keeps later writes to the caller's array from changing a key already stored
        // in a map.
        this.bytes = bytes.clone();
    }

    /** A byte string of the UTF-8 bytes of the text (e.g. a connection id). */
    public ByteString(String text) {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A copy of the bytes. */
    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteString && Arrays.equals(bytes, ((ByteString) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** The bytes in hex. */
    @Override
    public String toString() {
        return Util.toHexString(bytes);
    }
}
