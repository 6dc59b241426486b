/*
 * Null-aware compare and hash helpers for blob values, where a null reference is the null value.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.ByteArrayView;

/**
 * Comparison and hashing of blobs as generated code holds them (a ByteArrayView, null for null).
 * Null sorts first and hashes to -559038737.
 */
public final class BlobUtil {

    private BlobUtil() {
    }

    public static int compareTo(ByteArrayView a, ByteArrayView b) {
        if (a == null || b == null) {
            // When either side is null, the result is equal only if both are null, and otherwise
            // the null side is less. For example, (null, x) gives -1 and (x, null) gives 1.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    public static int hashCode(ByteArrayView a) {
        return a == null ? 0xDEADBEEF : a.hashCode();
    }
}
