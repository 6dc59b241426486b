/*
 * Null-aware compare and hash helpers for timestamps, where one reserved long value marks null.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.runtime.TimestampOps;

/**
 * Comparison and hashing of timestamps as generated code holds them: one long, with
 * {@link TimestampOps#NULL_TIMESTAMP} for null. Null sorts first.
 */
public final class TimestampUtil {

    private TimestampUtil() {
    }

    public static int compareTo(long a, long b) {
        if (a == TimestampOps.NULL_TIMESTAMP || b == TimestampOps.NULL_TIMESTAMP) {
            // The null marker is itself a long, so it must be checked before Long.compare. Without
            // this check, null would sort by its numeric value.
            return a == b ? 0 : (a == TimestampOps.NULL_TIMESTAMP ? -1 : 1);
        }
        return Long.compare(a, b);
    }

    public static int hashCode(long value) {
        // Null hashes to the same fixed constant the other helpers use, not to the marker's own
        // Long hash.
        return value == TimestampOps.NULL_TIMESTAMP ? 0xDEADBEEF : Long.hashCode(value);
    }
}
