/*
 * Wraps a java.nio ByteBuffer that stays in read mode between calls, so parsing code reads the
 * unread bytes with get, getInt and the like while fill tops them up from a channel. fill and
 * ensureCapacity replace the backing buffer with a larger one when needed, and slice hands out
 * zero-copy views of the next bytes.
 */
package com.melnodor.sb.sbd.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

/**
 * A growable buffer filled from a channel and read by the protocol code, such as the tuples of
 * an enqueue request. Between {@link #fill} and {@link #compact} it is in read mode: the bytes
 * from {@link #position()} to the limit are the unread ones.
 */
public class ChannelBuffer {
    private ByteBuffer buffer;

    public ChannelBuffer(int initialSize) {
        buffer = ByteBuffer.allocate(initialSize);
        // The flip leaves both position and limit at 0: read mode with nothing unread.
        buffer.flip();
    }

    /** A buffer over the given bytes (all unread). */
    public ChannelBuffer(byte[] bytes, int offset, int length) {
        // slice makes the given offset position 0 of the new buffer, and arrayOffset then reports
        // that offset.
        buffer = ByteBuffer.wrap(bytes, offset, length).slice();
    }

    /**
     * Reads what the channel has (without blocking on a non-blocking channel) after the unread
     * bytes, growing the buffer if it is full.
     *
     * @return the number of bytes read, -1 at the end of the stream
     */
    public int fill(ReadableByteChannel channel) throws IOException {
        buffer.compact();
        // After compact, having no room left means the unread bytes fill the whole capacity; for
        // example, 8 unread bytes in a capacity-8 buffer become 8 of 16, leaving 8 free to read
        // into.
        if (!buffer.hasRemaining()) {
            ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() * 2).order(buffer.order());
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        try {
            return channel.read(buffer);
        } finally {
            // Restores read mode even when the read throws.
            buffer.flip();
        }
    }

    /** Makes room for at least n unread bytes, keeping the unread ones. */
    public void ensureCapacity(int n) {
        if (buffer.capacity() < n) {
            // A capacity of 16 with n of 40 grows to 40; with n of 20 it grows to 32, twice the
            // old capacity.
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(n, buffer.capacity() * 2)).order(buffer.order());
            bigger.put(buffer);
            bigger.flip();
            buffer = bigger;
        }
    }

    /** Moves the unread bytes to the front of the buffer. */
    public void compact() {
        buffer.compact();
        buffer.flip();
    }

    /**
     * @return a buffer over the next n unread bytes, which are consumed
     */
    public ChannelBuffer slice(int n) {
        ByteBuffer dup = buffer.duplicate();
        dup.limit(dup.position() + n);
        ChannelBuffer ret = new ChannelBuffer(0);
        // duplicate and slice reset the byte order to big-endian, so this buffer's order is copied
        // over. The view shares bytes with this buffer, so a later compact or fill that moves them
        // in place changes what the view reads.
        ret.buffer = dup.slice().order(buffer.order());
        buffer.position(buffer.position() + n);
        return ret;
    }

    public boolean hasArray() {
        return buffer.hasArray();
    }

    public byte[] array() {
        return buffer.array();
    }

    public int arrayOffset() {
        return buffer.arrayOffset();
    }

    public int position() {
        return buffer.position();
    }

    public void position(int position) {
        buffer.position(position);
    }

    public int remaining() {
        return buffer.remaining();
    }

    public ByteOrder order() {
        return buffer.order();
    }

    public ChannelBuffer order(ByteOrder order) {
        buffer.order(order);
        return this;
    }

    public byte get() {
        return buffer.get();
    }

    public ChannelBuffer get(byte[] dst, int offset, int length) {
        buffer.get(dst, offset, length);
        return this;
    }

    public short getShort() {
        return buffer.getShort();
    }

    public int getInt() {
        return buffer.getInt();
    }

    /**
     * @return the int at the position, without consuming it
     */
    public int peekInt() {
        return buffer.getInt(buffer.position());
    }

    public long getLong() {
        return buffer.getLong();
    }

    @Override
    public String toString() {
        return "ChannelBuffer[" + buffer + "]";
    }
}
