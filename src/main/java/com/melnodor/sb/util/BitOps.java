/*
 * Gathers stateless bit and number helpers: flag tests, rounding up to 4- and 8-byte boundaries,
 * bit sets addressed from an offset in a byte array, zig-zag integer encodings, and a
 * byte-reversed encoding of doubles. Each encode method has a decode method that inverts it
 * exactly.
 */
package com.melnodor.sb.util;

/**
 * Bit tests, bit sets stored in byte arrays, and number encodings; called by
 * hand-written code and by code generated through
 * {@link com.melnodor.sb.expr.util.BitOpsGen}.
 */
public final class BitOps {

    private BitOps() {
    }

    /** Whether any of the bits of mask are set in flags. */
    public static boolean isSet(int flags, int mask) {
        return (flags & mask) != 0;
    }

    /** i rounded up to the next multiple of 4. */
    public static int roundToWord(int i) {
        // Adding 3 and then clearing the two low bits rounds up. For example, 5 gives 8 & ~3 = 8,
        // and 8 gives 11 & ~3 = 8.
        return (i + 3) & ~3;
    }

    /** i rounded up to the next multiple of 8. */
    public static int roundToLong(int i) {
        return (i + 7) & ~7;
    }

    /** Whether bit bitIndex of the bit set starting at bytes[off] is set (bit 0 is the low bit of the first byte). */
    public static boolean testBit(byte[] bytes, int off, int bitIndex) {
        // bitIndex >>> 3 picks the byte and bitIndex & 7 picks the bit within it. For example,
        // bitIndex 10 tests bit 2 of bytes[off + 1].
        return (bytes[off + (bitIndex >>> 3)] & (1 << (bitIndex & 7))) != 0;
    }

    public static void setBit(byte[] bytes, int off, int bitIndex) {
        // Only the chosen bit is changed; the other bits of that byte are kept.
        bytes[off + (bitIndex >>> 3)] |= (byte) (1 << (bitIndex & 7));
    }

    public static void unsetBit(byte[] bytes, int off, int bitIndex) {
        bytes[off + (bitIndex >>> 3)] &= (byte) ~(1 << (bitIndex & 7));
    }

    /** Zig-zag encoding: small magnitudes, negative or not, give small unsigned values. */
    public static int encodeInt(int i) {
        // i >> 31 is all ones for negative values and zero otherwise. So 0 gives 0, -1 gives 1, 1
        // gives 2, and -2 gives 3.
        return (i << 1) ^ (i >> 31);
    }

    public static int decodeInt(int encoded) {
        // The low bit carries the sign. For example, 3 gives (3 >>> 1) ^ -1 = 1 ^ -1 = -2.
        return (encoded >>> 1) ^ -(encoded & 1);
    }

    /** Zig-zag encoding, as {@link #encodeInt}. */
    public static long encodeLong(long l) {
        return (l << 1) ^ (l >> 63);
    }

    public static long decodeLong(long encoded) {
        return (encoded >>> 1) ^ -(encoded & 1);
    }

    /**
     * The bits of d with the byte order reversed, so that the usual doubles
     * (whose low mantissa bytes are zero) give small values.
     */
    public static long encodeDouble(double d) {
        // Raw bits are used, so NaN payloads survive, and decodeDouble gives back exactly the same
        // bits.
        return Long.reverseBytes(Double.doubleToRawLongBits(d));
    }

    public static double decodeDouble(long encoded) {
        return Double.longBitsToDouble(Long.reverseBytes(encoded));
    }
}
