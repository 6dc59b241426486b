/*
 * Holds one immutable queue entry: the subscription it belongs to, a byte array of serialized
 * tuples with the count of valid bytes and of tuples, and a status that tells a data batch from an
 * end-of-subscription marker.
 */
package com.melnodor.sb.sbd;

/**
 * A batch of tuples of one subscription waiting in a client's {@link TupleQueue}: the bytes of
 * the tuples as the engine serialized them, one after the other.
 */
public class TupleQueueEvent {
    /** Whether the event carries tuples. */
    public enum EventStatus {
        /** tuples to deliver */
        GOOD,
        /** the subscription ended; nothing to deliver */
        CLOSED
    }

    private final OutputQueue.Subscription subscription;
    private final byte[] data;
    private final int length;
    private final int numTuples;
    private final EventStatus status;

    public TupleQueueEvent(OutputQueue.Subscription subscription, byte[] data, int length, int numTuples,
            EventStatus status) {
        this.subscription = subscription;
        // The array is stored as given, not copied, so it must stay unchanged while the event
        // waits; its length may exceed length.
        this.data = data;
        this.length = length;
        this.numTuples = numTuples;
        this.status = status;
    }

    public OutputQueue.Subscription getSubscription() {
        return subscription;
    }

    public EventStatus getEventStatus() {
        return status;
    }

    /**
     * @return the tuple bytes (the first {@link #getLength()} bytes count)
     */
    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getNumTuples() {
        return numTuples;
    }
}
