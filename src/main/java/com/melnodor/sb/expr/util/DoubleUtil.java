/*
 * Null-aware compare and hash helpers for doubles passed as a value plus a separate null flag.
 */
package com.melnodor.sb.expr.util;

/**
 * Comparison and hashing of double values as generated code holds them: the value and a null flag.
 * Null sorts before every value and hashes to -559038737.
 */
public final class DoubleUtil {

    private DoubleUtil() {
    }

    public static int compareTo(double a, boolean aIsNull, double b, boolean bIsNull) {
        if (aIsNull || bIsNull) {
            // The null flag wins over the value slot. Two nulls compare equal whatever doubles
            // they carry, and one null gives -1 or 1.
            return aIsNull == bIsNull ? 0 : (aIsNull ? -1 : 1);
        }
        // Double.compare orders NaN above every value and -0.0 below 0.0, unlike the < operator.
        return Double.compare(a, b);
    }

    public static int hashCode(double value, boolean isNull) {
        return isNull ? 0xDEADBEEF : Double.hashCode(value);
    }
}
