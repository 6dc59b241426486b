/*
 * Turns an application flags integer into readable text by pairing each known bit constant with
 * its name.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.appgen.AppGenUtil;

/**
 * Names the bits of the application flags defined in {@link AppGenUtil}.
 */
public final class Flags {
    /**
     * BITS and NAMES are parallel arrays: the name at each index belongs to the bit at the same
     * index, so the two must be changed together.
     */
    private static final int[] BITS = { AppGenUtil.MAIN_MODULE, AppGenUtil.PARALLEL_MODULE, AppGenUtil.PROFILING,
            AppGenUtil.CHECK_LOCKS, AppGenUtil.DEBUGGING, AppGenUtil.EVENT_FLOW_DEBUGGING,
            AppGenUtil.INTERMEDIATE_STREAM_DEQUEUE_ENABLED, AppGenUtil.SYSTEM_MODULE };
    private static final String[] NAMES = { "MAIN_MODULE", "PARALLEL_MODULE", "PROFILING", "CHECK_LOCKS",
            "DEBUGGING", "EVENT_FLOW_DEBUGGING", "INTERMEDIATE_STREAM_DEQUEUE_ENABLED", "SYSTEM_MODULE" };

    private Flags() {
    }

    /**
     * @return the names of the bits set in the flags joined by '|', with any unnamed bits in hex;
     *         "0" for no bits
     */
    public static String toString(int flags) {
        StringBuilder sb = new StringBuilder();
        int rest = flags;
        for (int i = 0; i < BITS.length; ++i) {
            if ((flags & BITS[i]) != 0) {
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append(NAMES[i]);
                // Named bits are cleared from rest, so only unnamed ones are left for the hex
                // part: PROFILING together with an unnamed bit b gives PROFILING|0x followed by b
                // in hex.
                rest &= ~BITS[i];
            }
        }
        if (rest != 0) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append("0x").append(Integer.toHexString(rest));
        }
        // Zero flags leave the builder empty, which is why the literal 0 is returned.
        return sb.length() == 0 ? "0" : sb.toString();
    }
}
