/*
 * Fans the tuples of one dequeueable stream out to client subscriptions. While holding getLock,
 * the engine takes the shared buffer with getBuffer and serializes a tuple into it. It then calls
 * enqueue on each matching subscription, which copies the bytes just written into its own pending
 * array. Finally doneAllSubscriptions pushes each subscription's pending bytes to its client's
 * TupleQueue as one event. Subscribing, changing a filter, flushing from outside and closing all
 * take the same lock, so none of them interleaves with that cycle.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.runtime.filtersub.FSPredicate;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The clients' side of a dequeueable stream: its subscriptions. For each tuple the engine (under
 * {@link #getLock()}) serializes the tuple once into {@link #getBuffer()}, hands its size to
 * each subscription whose filter it passes ({@link Subscription#enqueue(int)}) and then calls
 * {@link #doneAllSubscriptions()}, which passes the tuples on to the clients' queues.
 */
public class OutputQueue {
    private static final int INITIAL_BUFFER_SIZE = 1024;

    private final Path streamPath;
    private final FSPredicateManager predicateManager;
    private final Object lock = new Object();
    /**
     * One buffer, in native byte order, is shared by every subscription: each tuple is written
     * once and then copied out for each subscription.
     */
    private final ByteOrderedDataOutput buffer = new ByteOrderedDataOutput(INITIAL_BUFFER_SIZE, ByteOrder.nativeOrder());
    /**
     * A copy-on-write list lets readers iterate without the lock. It also lets a subscription
     * remove itself while another loop is walking the list, because each loop walks its own
     * snapshot.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();
    /**
     * Volatile, so checkQueue and closed() see a close made on another thread without taking the
     * lock.
     */
    private volatile boolean closed = false;

    /**
     * @param streamPath the path of the stream
     * @param predicateManager makes the filters of filtered subscriptions; null if the stream
     *        takes none
     */
    public OutputQueue(Path streamPath, FSPredicateManager predicateManager) {
        this.streamPath = streamPath;
        this.predicateManager = predicateManager;
    }

    public Path getPath() {
        return streamPath;
    }

    public Object getLock() {
        return lock;
    }

    public FSPredicateManager getPredicateManager() {
        return predicateManager;
    }

    /**
     * @return the buffer a tuple is serialized into, emptied for it
     */
    public ByteOrderedDataOutput getBuffer() {
        // Resetting the position means the next tuple overwrites the previous one's bytes, so
        // every enqueue for a tuple must happen before the next call.
        buffer.setPosition(0);
        return buffer;
    }

    public boolean hasSubscriptions() {
        return !subscriptions.isEmpty();
    }

    /**
     * @return true if some subscription takes every tuple
     */
    public boolean hasUnfilteredSubscriptions() {
        for (Subscription s : subscriptions) {
            // Reads the volatile predicate without the lock, so the answer reflects the filters at
            // the moment of the call.
            if (s.predicate == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the subscriptions, as they are now
     */
    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    /** Called after serializing a tuple: a queue closed meanwhile drops what it got. */
    public void checkQueue() {
        if (closed) {
            for (Subscription s : subscriptions) {
                s.dropPending();
            }
        }
    }

    public boolean closed() {
        return closed;
    }

    /** Passes the tuples the subscriptions got on to their clients. */
    public void doneAllSubscriptions() {
        // Each subscription that got at least one tuple pushes a single event; one that got none
        // pushes nothing.
        for (Subscription s : subscriptions) {
            s.flushPending();
        }
    }

    /**
     * Adds a subscription.
     *
     * @param logicalPath the name the client knows the stream by
     * @param props the stream properties the client sees
     * @param expression the filter, empty or null for none
     * @param queue the client's queue
     * @return the subscription, or null if this queue is closed
     */
    public Subscription subscribe(Container container, Path logicalPath, StreamProperties props, String expression,
            TupleQueue queue, ByteString connectionId) throws StreamBaseException {
        // Holding the lock makes the closed check and the add one step with respect to close(), so
        // no subscription is added to a closed queue.
        synchronized (lock) {
            if (closed) {
                return null;
            }
            Subscription s = new Subscription(container, logicalPath, props, queue, connectionId);
            // The filter is built before the subscription is added to the list, so an invalid
            // expression throws and leaves the list unchanged.
            s.setFilter(expression);
            subscriptions.add(s);
            return s;
        }
    }

    /** Ends every subscription; the stream goes away. */
    public void close() {
        synchronized (lock) {
            closed = true;
            for (Subscription s : subscriptions) {
                // Each Subscription.close removes itself from the list. The loop walks a snapshot,
                // and the lock is reentrant, so the nested synchronized block does not wait on
                // itself.
                s.close();
            }
            subscriptions.clear();
        }
    }

    private FSPredicate createPredicate(String expression) throws StreamBaseException {
        // Only a queue built with a predicate manager accepts a filter. Asking for one otherwise
        // is an error, not a silent unfiltered subscription.
        if (predicateManager == null) {
            throw new StreamBaseException(Msg.format("Stream {0} does not take filtered subscriptions", streamPath));
        }
        try {
            return predicateManager.create(expression);
        } catch (com.melnodor.sb.expr.ExprException | com.melnodor.sb.codegen.CompilationException e) {
            throw new StreamBaseException(Msg.format("Invalid filter expression for stream {0}: {1}",
                streamPath, expression), e);
        }
    }

    /**
     * One client's subscription to the stream. The tuples it gets while the engine processes one
     * tuple are kept until {@link OutputQueue#doneAllSubscriptions()} (or {@link #externalFlush()})
     * passes them to the client's queue as one event.
     */
    public class Subscription {
        private final Container container;
        private final Path logicalPath;
        private final StreamProperties props;
        private final TupleQueue queue;
        private final ByteString connectionId;
        private volatile FSPredicate predicate;
        /**
         * Pending starts empty and grows as tuples arrive. It is reused across cycles, and only
         * pendingLength and pendingTuples are reset.
         */
        private byte[] pending = new byte[0];
        private int pendingLength = 0;
        private int pendingTuples = 0;
        private boolean closed = false;

        Subscription(Container container, Path logicalPath, StreamProperties props, TupleQueue queue,
                ByteString connectionId) {
            this.container = container;
            this.logicalPath = logicalPath;
            this.props = props;
            this.queue = queue;
            this.connectionId = connectionId;
        }

        private void setFilter(String expression) throws StreamBaseException {
            // The new filter is built first, so an invalid expression throws and the old filter
            // stays in place. An empty or null expression means no filter.
            FSPredicate p = Util.isEmpty(expression) ? null : createPredicate(expression);
            FSPredicate old = predicate;
            predicate = p;
            // The old predicate is released only once the new one is in place.
            if (old != null) {
                old.release();
            }
        }

        /** Changes the filter (empty or null for none). */
        public void resubscribe(String expression) throws StreamBaseException {
            synchronized (lock) {
                setFilter(expression);
            }
        }

        /**
         * @return the stream's path
         */
        public Path getPath() {
            return streamPath;
        }

        public Path getLogicalPath() {
            return logicalPath;
        }

        public StreamProperties getStreamProperties() {
            return props;
        }

        public Container getContainer() {
            return container;
        }

        public ByteString getConnectionId() {
            return connectionId;
        }

        /**
         * @return the filter, null if the subscription takes every tuple
         */
        public FSPredicate getPredicate() {
            return predicate;
        }

        /** Takes the tuple of the last size bytes of the queue's buffer. */
        public void enqueue(int size) {
            // A closed subscription ignores tuples, which matters because a caller may still hold
            // a list taken before close removed it.
            if (closed) {
                return;
            }
            // The array grows to twice its size or to the size needed, whichever is larger.
            // Starting empty, a 40-byte tuple makes it 40 bytes and a second makes it 80. A third
            // makes it 160, because 120 are needed and doubling gives 160.
            if (pendingLength + size > pending.length) {
                pending = Arrays.copyOf(pending, Math.max(pendingLength + size, pending.length * 2));
            }
            // The tuple is the size bytes ending at the buffer's current position. This must
            // therefore be called right after the tuple is serialized and before getBuffer resets
            // the position.
            System.arraycopy(buffer.getBuffer(), buffer.getPosition() - size, pending, pendingLength, size);
            pendingLength += size;
            pendingTuples++;
        }

        void flushPending() {
            if (pendingTuples > 0) {
                // The event gets its own trimmed copy, so the pending array can be refilled at
                // once without changing bytes already handed to the queue.
                TupleQueueEvent e = new TupleQueueEvent(this, Arrays.copyOf(pending, pendingLength), pendingLength,
                    pendingTuples, TupleQueueEvent.EventStatus.GOOD);
                pendingLength = 0;
                pendingTuples = 0;
                queue.push(e);
            }
        }

        void dropPending() {
            pendingLength = 0;
            pendingTuples = 0;
        }

        /** Passes on what the subscription holds, from outside the engine's processing. */
        public void externalFlush() {
            // Taking the lock keeps this flush from interleaving with an engine cycle that is
            // adding to pending.
            synchronized (lock) {
                flushPending();
            }
        }

        /** Ends the subscription (once). */
        public void close() {
            synchronized (lock) {
                if (closed) {
                    return;
                }
                closed = true;
                // Pending tuples are dropped, not flushed, so a closed subscription delivers
                // nothing more.
                dropPending();
                subscriptions.remove(this);
                // The filter is released here, but the field keeps its reference to it.
                if (predicate != null) {
                    predicate.release();
                }
            }
        }

        @Override
        public String toString() {
            return Msg.format("Subscription {0} as {1} for {2}", streamPath, logicalPath, connectionId);
        }
    }
}
