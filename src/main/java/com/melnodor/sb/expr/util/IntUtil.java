/*
 * Null-aware compare and hash helpers for ints passed as a value plus a separate null flag.
 */
package com.melnodor.sb.expr.util;

/**
 * Comparison and hashing of int values as generated code holds them: the value and a null flag.
 * Null sorts before every value and hashes to -559038737.
 */
public final class IntUtil {

    private IntUtil() {
    }

    public static int compareTo(int a, boolean aIsNull, int b, boolean bIsNull) {
        if (aIsNull || bIsNull) {
            // Two nulls compare equal regardless of the int slot. For example, (5, true, 3, false)
            // gives -1 because the null side sorts first.
            return aIsNull == bIsNull ? 0 : (aIsNull ? -1 : 1);
        }
        return Integer.compare(a, b);
    }

    public static int hashCode(int value, boolean isNull) {
        return isNull ? 0xDEADBEEF : Integer.hashCode(value);
    }
}
