package com.melnodor.sb.util;

import java.nio.ByteOrder;

/**
 * Byte orders as ints (for storing and passing them compactly) and back.
 */
public final class SBByteOrder {

    /** The int form of {@link ByteOrder#BIG_ENDIAN}. */
    public static final int BIG_ENDIAN = 0;
    /** The int form of {@link ByteOrder#LITTLE_ENDIAN}. */
    public static final int LITTLE_ENDIAN = 1;

    private SBByteOrder() {
    }

    /** The int form of the order; null means the platform's order. */
    public static int getOrder(ByteOrder order) {
        ByteOrder o = order == null ? ByteOrder.nativeOrder() : order;
        return o == ByteOrder.BIG_ENDIAN ? BIG_ENDIAN : LITTLE_ENDIAN;
    }

    /** The byte order of the int form. */
    public static ByteOrder getOrder(int order) {
        return order == BIG_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }
}
