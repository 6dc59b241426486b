/*
 * Null-aware compare and hash helpers for longs passed as a value plus a separate null flag.
 */
package com.melnodor.sb.expr.util;

/**
 * Comparison and hashing of long values as generated code holds them: the value and a null flag.
 * Null sorts before every value and hashes to -559038737.
 */
public final class LongUtil {

    private LongUtil() {
    }

    public static int compareTo(long a, boolean aIsNull, long b, boolean bIsNull) {
        if (aIsNull || bIsNull) {
            // Two nulls compare equal regardless of the long slot. For example, (7, false, 2,
            // true) gives 1 because only b is null.
            return aIsNull == bIsNull ? 0 : (aIsNull ? -1 : 1);
        }
        return Long.compare(a, b);
    }

    public static int hashCode(long value, boolean isNull) {
        return isNull ? 0xDEADBEEF : Long.hashCode(value);
    }
}
