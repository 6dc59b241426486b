/*
 * Null-aware compare and hash helpers for data class instances that hold capture values.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;

/**
 * Comparison and hashing of capture-typed values as generated code holds them (a data class
 * instance, null for null). Null sorts first and hashes to -559038737.
 */
public final class CaptureUtil {

    private CaptureUtil() {
    }

    public static int compareTo(DataClassBase a, DataClassBase b) {
        // The identity check handles both-null and same-instance cases before any compareTo call.
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        @SuppressWarnings("unchecked")
        Comparable<Object> ca = (Comparable<Object>) (Object) a;
        return ca.compareTo(b);
    }

    public static int hashCode(DataClassBase a) {
        return a == null ? 0xDEADBEEF : a.hashCode();
    }
}
