/*
 * Null-aware compare and hash helpers for the one-byte boolean encoding.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.expr.type.CBoolType;

/**
 * Comparison and hashing of bools as generated code holds them: one byte, 0 false, 1 true and
 * {@link CBoolType#NULL_VALUE} null. Null sorts first, then false, then true.
 */
public final class BoolUtil {

    private BoolUtil() {
    }

    public static int compareTo(byte a, byte b) {
        return Integer.compare(rank(a), rank(b));
    }

    private static int rank(byte v) {
        // Mapping null to -1 ranks it below false (0) and true (1), so Integer.compare gives the
        // stated order.
        return v == CBoolType.NULL_VALUE ? -1 : v;
    }

    public static int hashCode(byte value) {
        // Every non-null byte other than 0 hashes as true, and null gets a fixed constant instead.
        return value == CBoolType.NULL_VALUE ? 0xDEADBEEF : Boolean.hashCode(value != 0);
    }
}
