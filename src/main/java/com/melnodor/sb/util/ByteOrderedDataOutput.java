/*
 * Adds number writes in a chosen byte order to BufferOutputStream. It writes straight into the
 * inherited buffer through the ByteArrayUtils instance for that order. Each number write first
 * makes room, then stores the value at the current position, then moves the position past it, so
 * consecutive writes append.
 */
package com.melnodor.sb.util;

import java.nio.ByteOrder;

/**
 * A {@link BufferOutputStream} that writes numbers in a given byte order;
 * tuples are serialized into it (also by generated code).
 */
public class ByteOrderedDataOutput extends BufferOutputStream {

    private final ByteArrayUtils bytes;

    public ByteOrderedDataOutput(int initialSize, ByteOrder order) {
        super(initialSize);
        this.bytes = ByteArrayUtils.get(order);
    }

    public ByteOrder getByteOrder() {
        return bytes.getByteOrder();
    }

    public void writeByte(int b) {
        write(b);
    }

    /** Writes the bytes of a blob (generated code of blob fields calls this). */
    public void write(com.melnodor.sb.ByteArrayView blob) {
        // Only the view's slice is written, from its offset for its length, not the whole backing
        // array.
        write(blob.array(), blob.offset(), blob.length());
    }

    public void writeInt(int i) {
        // Room is made before the put because ensureSpace may replace buffer; reading the field
        // afterwards gets the grown array.
        ensureSpace(4);
        bytes.putInt(buffer, position, i);
        position += 4;
    }

    public void writeLong(long l) {
        ensureSpace(8);
        bytes.putLong(buffer, position, l);
        position += 8;
    }

    public void writeDouble(double d) {
        ensureSpace(8);
        bytes.putDouble(buffer, position, d);
        position += 8;
    }

    /** Moves the write position up to the next multiple of 4. */
    public void advanceToWordBoundary() {
        // For example, position 5 moves to 8 and leaves bytes 5 to 7 as they already were in the
        // array, while position 8 stays at 8.
        setPosition(BitOps.roundToWord(position));
    }
}
