/*
 * Writes into a byte array that grows on demand and exposes both the array and the write position.
 * Callers can therefore read the bytes written so far, move back to rewrite earlier bytes, or skip
 * ahead and fill the gap later. Every write goes through ensureSpace, which grows the array to
 * double its length or to the size needed, whichever is larger. Because growing replaces the
 * array, an array got from getBuffer before a write may no longer be the live one.
 */
package com.melnodor.sb.util;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An output stream into a growing byte array that can be read and rewritten in
 * place: the array is {@link #getBuffer()}, the bytes written so far are those
 * before {@link #getPosition()}.
 */
public class BufferOutputStream extends OutputStream {

    protected byte[] buffer;
    protected int position;

    public BufferOutputStream() {
        this(256);
    }

    public BufferOutputStream(int initialSize) {
        // The array is never smaller than 16 bytes, even for a requested size of 0, so doubling
        // always starts from a nonzero length.
        buffer = new byte[Math.max(initialSize, 16)];
    }

    /** The backing array; it is replaced when it grows. */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getPosition() {
        return position;
    }

    /** Moves the write position, growing the array if needed. */
    public void setPosition(int position) {
        // Moving back leaves the later bytes in the array; later writes overwrite them and
        // getExactBufferCopy leaves them out.
        ensureCapacity(position);
        this.position = position;
    }

    /** Moves the write position forward by n bytes without writing. */
    public void advance(int n) {
        setPosition(position + n);
    }

    /** Makes room for n more bytes at the write position. */
    public void ensureSpace(int n) {
        ensureCapacity(position + n);
    }

    private void ensureCapacity(int size) {
        // For example, with length 16, needing 20 bytes grows the array to 32, while needing 40
        // grows it to 40.
        if (size > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
    }

    /** Starts over at position 0. */
    public void reset() {
        // The array and its contents are kept, so the next writes overwrite the old bytes from the
        // start.
        position = 0;
    }

    /** A copy of the bytes before the write position. */
    public byte[] getExactBufferCopy() {
        return Arrays.copyOf(buffer, position);
    }

    @Override
    public void write(int b) {
        ensureSpace(1);
        buffer[position++] = (byte) b;
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensureSpace(len);
        // ensureSpace has already run, so arraycopy always has room from position onward.
        System.arraycopy(b, off, buffer, position, len);
        position += len;
    }
}
