/*
 * An exception reporting that a tuple event could not be dequeued because the buffer's capacity is
 * below the bytes needed; the message gives both counts.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * A tuple does not fit in the dequeue buffer of a client, even alone.
 */
public class DequeueBufferTooSmallException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public DequeueBufferTooSmallException(int needed, int available) {
        super(Msg.format("Dequeue buffer too small: {0} bytes needed, {1} available", needed, available));
    }
}
