/*
 * Holds one client dequeue request: a wait time and a fixed-size byte buffer that collects the
 * tuple bytes of queue events. A caller resets it for a stream with resetForWrite, then adds
 * events with dequeueTuples, and reads the result through getData, getLength and getNumTuples.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamProperties;

/**
 * One dequeue request of a client: how long it waits, how many bytes of tuples it takes at most,
 * and, once {@link DequeueHandle#dequeue} returns, the tuples it got and the stream they are from.
 */
public class DequeueContext {
    private final long timeout;
    private final byte[] buffer;
    private StreamProperties props;
    private int length;
    private int numTuples;
    private int leadershipStatus;

    /**
     * @param timeoutMillis how long to wait for tuples; 0 or less waits until some come
     * @param maxBytes the most bytes of tuples taken at once
     */
    public DequeueContext(long timeoutMillis, int maxBytes) {
        this.timeout = timeoutMillis;
        // The buffer never grows, so maxBytes caps every dequeue and must not be negative.
        this.buffer = new byte[maxBytes];
    }

    public long getTimeout() {
        return timeout;
    }

    /** Starts over for the tuples of a stream. */
    public void resetForWrite(StreamProperties props) {
        this.props = props;
        this.length = 0;
        this.numTuples = 0;
    }

    /**
     * Takes the tuples of the event.
     *
     * @throws DequeueBufferTooSmallException if they do not fit
     */
    public void dequeueTuples(TupleQueueEvent event) throws DequeueBufferTooSmallException {
        // The check counts the bytes already held. A 100-byte buffer holding 60 bytes throws on a
        // 50-byte event, reporting 110 needed and 100 available. Nothing of that event is copied,
        // so the earlier tuples stay intact.
        if (length + event.getLength() > buffer.length) {
            throw new DequeueBufferTooSmallException(length + event.getLength(), buffer.length);
        }
        System.arraycopy(event.getData(), 0, buffer, length, event.getLength());
        length += event.getLength();
        // An event may carry several tuples, so the count adds the event's tuple count rather than
        // one.
        numTuples += event.getNumTuples();
    }

    /**
     * @return the stream of the tuples taken
     */
    public StreamProperties getStreamProperties() {
        return props;
    }

    public int getNumTuples() {
        return numTuples;
    }

    /**
     * @return the tuple bytes (the first {@link #getLength()} count)
     */
    public byte[] getData() {
        return buffer;
    }

    public int getLength() {
        return length;
    }

    public void setLeadershipStatus(int leadershipStatus) {
        this.leadershipStatus = leadershipStatus;
    }

    public int getLeadershipStatus() {
        return leadershipStatus;
    }
}
