/*
 * Reads and writes primitive values at any byte offset of a byte array in one fixed byte order,
 * through VarHandles that view the array as an array of the wider type. There are only two
 * instances, one per order, built when the class loads; get picks one, and generated code then
 * calls its typed get and put methods. Offsets count bytes and need no alignment for these plain
 * accesses. A value that would run past the end of the array throws IndexOutOfBoundsException.
 */
package com.melnodor.sb.util;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/**
 * Reads and writes numbers in byte arrays in one byte order. Generated code
 * calls get&lt;Type&gt;(array, offset) and put&lt;Type&gt;(array, offset, value).
 */
public final class ByteArrayUtils {

    /**
     * Both instances are built once and shared, and they hold only final fields.
     */
    private static final ByteArrayUtils BIG = new ByteArrayUtils(ByteOrder.BIG_ENDIAN);
    private static final ByteArrayUtils LITTLE = new ByteArrayUtils(ByteOrder.LITTLE_ENDIAN);

    private final ByteOrder order;
    private final VarHandle shorts;
    private final VarHandle chars;
    private final VarHandle ints;
    private final VarHandle longs;
    private final VarHandle floats;
    private final VarHandle doubles;

    private ByteArrayUtils(ByteOrder order) {
        this.order = order;
        // Each handle is bound to the instance's order, so every read and write on this instance
        // uses that order.
        shorts = MethodHandles.byteArrayViewVarHandle(short[].class, order);
        chars = MethodHandles.byteArrayViewVarHandle(char[].class, order);
        ints = MethodHandles.byteArrayViewVarHandle(int[].class, order);
        longs = MethodHandles.byteArrayViewVarHandle(long[].class, order);
        floats = MethodHandles.byteArrayViewVarHandle(float[].class, order);
        doubles = MethodHandles.byteArrayViewVarHandle(double[].class, order);
    }

    /** The instance for the byte order. */
    public static ByteArrayUtils get(ByteOrder order) {
        // Any order other than BIG_ENDIAN gets the little-endian instance; ByteOrder has only
        // these two constants.
        return order == ByteOrder.BIG_ENDIAN ? BIG : LITTLE;
    }

    /** The instance for the platform's byte order. */
    public static ByteArrayUtils get() {
        return get(ByteOrder.nativeOrder());
    }

    public ByteOrder getByteOrder() {
        return order;
    }

    public boolean getBoolean(byte[] b, int off) {
        // Any nonzero byte reads as true, while putBoolean only ever writes 0 or 1.
        return b[off] != 0;
    }

    public void putBoolean(byte[] b, int off, boolean v) {
        b[off] = (byte) (v ? 1 : 0);
    }

    public short getShort(byte[] b, int off) {
        // VarHandle.get is signature-polymorphic, so the cast sets the return type the handle is
        // invoked with; each getter below depends on its cast in the same way.
        return (short) shorts.get(b, off);
    }

    public void putShort(byte[] b, int off, short v) {
        shorts.set(b, off, v);
    }

    public char getChar(byte[] b, int off) {
        return (char) chars.get(b, off);
    }

    public void putChar(byte[] b, int off, char v) {
        chars.set(b, off, v);
    }

    public int getInt(byte[] b, int off) {
        return (int) ints.get(b, off);
    }

    public void putInt(byte[] b, int off, int v) {
        ints.set(b, off, v);
    }

    public long getLong(byte[] b, int off) {
        return (long) longs.get(b, off);
    }

    public void putLong(byte[] b, int off, long v) {
        longs.set(b, off, v);
    }

    public float getFloat(byte[] b, int off) {
        return (float) floats.get(b, off);
    }

    public void putFloat(byte[] b, int off, float v) {
        floats.set(b, off, v);
    }

    public double getDouble(byte[] b, int off) {
        return (double) doubles.get(b, off);
    }

    public void putDouble(byte[] b, int off, double v) {
        doubles.set(b, off, v);
    }
}
