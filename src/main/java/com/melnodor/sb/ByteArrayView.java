/*
 * Wraps a byte array range as an immutable blob value that compares by content. The makeView
 * factories share the caller's array, while makeCopy and copy take a private copy first. equals,
 * hashCode and compareTo look only at the bytes in the range, so two views over different arrays
 * or offsets holding the same bytes are equal.
 */
package com.melnodor.sb;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An immutable view of a range of a byte array: the value of a blob field. The bytes are not
 * copied when a view is made, so the array must not change afterwards.
 */
public final class ByteArrayView implements Serializable, Comparable<ByteArrayView> {

    private static final long serialVersionUID = 1L;

    private final byte[] array;
    private final int offset;
    private final int length;

    private ByteArrayView(byte[] array, int offset, int length) {
        if (array == null) {
            throw new NullPointerException("null byte array");
        }
        // Checks the range against the array: offset 2 and length 3 on a 4-byte array give 5 > 4
        // and throw, while offset 4 and length 0 form a valid empty view.
        if (offset < 0 || length < 0 || offset + length > array.length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + " for an array of " + array.length);
        }
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    /**
     * @return a view of the whole array (null for a null array)
     */
    public static ByteArrayView makeView(byte[] array) {
        // A null array gives a null view instead of the NullPointerException the constructor would
        // throw.
        return array == null ? null : new ByteArrayView(array, 0, array.length);
    }

    public static ByteArrayView makeView(byte[] array, int offset, int length) {
        return new ByteArrayView(array, offset, length);
    }

    /**
     * @return a view of a private copy of the given range
     */
    public static ByteArrayView makeCopy(byte[] array, int offset, int length) {
        // The copy holds just the range, so the new view starts at offset 0.
        return new ByteArrayView(Arrays.copyOfRange(array, offset, offset + length), 0, length);
    }

    /**
     * @return a view of a private copy of this view's bytes (generated blob code stores these)
     */
    public ByteArrayView copy() {
        return makeCopy(array, offset, length);
    }

    /**
     * @return the backing array; the view's bytes start at {@link #offset()}
     */
    public byte[] array() {
        return array;
    }

    public int offset() {
        return offset;
    }

    public int length() {
        return length;
    }

    public byte byteAt(int i) {
        // The index is relative to the view, so byteAt(0) reads array[offset].
        if (i < 0 || i >= length) {
            throw new IndexOutOfBoundsException(i + " not in [0, " + length + ")");
        }
        return array[offset + i];
    }

    /**
     * @return a new array holding exactly the viewed bytes
     */
    public byte[] copyBytes() {
        return Arrays.copyOfRange(array, offset, offset + length);
    }

    /**
     * @return the bytes as text, one character per byte (ISO-8859-1), so that every byte survives
     */
    public String asString() {
        return new String(array, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ByteArrayView)) {
            return false;
        }
        ByteArrayView v = (ByteArrayView) o;
        if (v.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (array[offset + i] != v.array[v.offset + i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same formula as Arrays.hashCode over the viewed bytes, so views that are equal
        // by content hash alike whatever their backing arrays.
        int h = 1;
        for (int i = 0; i < length; i++) {
            h = 31 * h + array[offset + i];
        }
        return h;
    }

    /** Compares bytes as unsigned values; a prefix sorts before a longer view. */
    public int compareTo(ByteArrayView o) {
        int n = Math.min(length, o.length);
        for (int i = 0; i < n; i++) {
            // Masking with 0xff compares bytes as unsigned: 0xff against 0x01 gives 255 - 1 = 254,
            // so the 0xff view sorts later, where a signed compare would put it first.
            int c = (array[offset + i] & 0xff) - (o.array[o.offset + i] & 0xff);
            if (c != 0) {
                return c;
            }
        }
        return length - o.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(copyBytes());
    }
}
