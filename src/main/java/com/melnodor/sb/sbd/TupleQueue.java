/*
 * Buffers serialized tuple batches for one client between the producing engine threads and the
 * consuming connection thread, all under one ReentrantLock with a notEmpty condition. push appends
 * each event and adds its length to memoryUsed, pop blocks or times out and subtracts it, and
 * pushFirst restores a popped event that could not be sent. Going over maxMemory closes the queue:
 * closeLocked drops all events, zeroes the count and wakes readers. After that, push returns
 * false, pop returns null and pushFirst discards.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Msg;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The tuples waiting for one client, from all its subscriptions. The engine pushes events; the
 * client's connection pops them. The bytes held are limited (page-pool max-client-pages times
 * page-size): a client that lets more pile up is cut off, its queue closed.
 */
public class TupleQueue {
    private final NetworkHandle handle;
    private final Deque<TupleQueueEvent> events = new ArrayDeque<TupleQueueEvent>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final long maxMemory;
    private long memoryUsed = 0;
    /**
     * Volatile so isClosed can read it without taking the lock; every write to it happens under
     * the lock.
     */
    private volatile boolean closed = false;

    public TupleQueue(RuntimeEnv env, NetworkHandle handle) throws StreamBaseException {
        this.handle = handle;
        int pages = DequeueHandle.MAX_CLIENT_PAGES_DEFAULT;
        int pageSize = SBDConf.PagePool.DEFAULT_PAGE_SIZE;
        if (env != null && env.getConfFile() != null) {
            pages = env.getConfFile().getIntParameter(pages, SBDConf.PagePool.TAG, SBDConf.PagePool.PARAM_MAX_CLIENT_PAGES);
            pageSize = env.getConfFile().getIntParameter(pageSize, SBDConf.PagePool.TAG, SBDConf.PagePool.PARAM_PAGE_SIZE);
        }
        // The long cast keeps the product from overflowing int: 100000 pages of 65536 bytes is
        // about 6.5 billion bytes.
        this.maxMemory = (long) pages * pageSize;
    }

    /**
     * Adds an event at the end. An event that would take the queue over its limit closes the
     * queue instead: the client is too slow.
     *
     * @return false if the queue is (now) closed
     */
    public boolean push(TupleQueueEvent event) {
        lock.lock();
        try {
            if (closed) {
                return false;
            }
            // An event is refused only when others are waiting, so a single event larger than the
            // whole limit still goes through on an empty queue. With a 4000-byte limit, 3500 bytes
            // waiting and a 600-byte event, 4100 exceeds 4000 and the client is cut off.
            if (memoryUsed + event.getLength() > maxMemory && !events.isEmpty()) {
                Msg.warn("Client {0} is too slow dequeueing ({1} bytes waiting); disconnecting it",
                    handle == null ? "" : handle.getConnectionId(), memoryUsed);
                closeLocked();
                return false;
            }
            events.addLast(event);
            memoryUsed += event.getLength();
            notEmpty.signalAll();
            return true;
        } finally {
            lock.unlock();
        }
    }

    /** Puts an event back at the front (it was popped but could not be delivered). */
    public void pushFirst(TupleQueueEvent event) throws InterruptedException {
        // There is no limit check, since the event's bytes were counted once already and pop
        // subtracted them; on a closed queue the event is silently dropped.
        lock.lockInterruptibly();
        try {
            if (!closed) {
                events.addFirst(event);
                memoryUsed += event.getLength();
                notEmpty.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param timeoutMillis how long to wait for an event; 0 or less waits until one comes or the
     *        queue closes
     * @return the first event, null on timeout or when the queue is closed
     */
    public TupleQueueEvent pop(long timeoutMillis) throws InterruptedException {
        lock.lockInterruptibly();
        try {
            // awaitNanos returns the time left, so a spurious wakeup loops back with a shrinking
            // budget, and the call returns null once that budget reaches zero.
            long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            while (events.isEmpty() && !closed) {
                if (timeoutMillis <= 0) {
                    notEmpty.await();
                } else {
                    if (nanos <= 0) {
                        return null;
                    }
                    nanos = notEmpty.awaitNanos(nanos);
                }
            }
            // Checked after the wait because close wakes the reader with the deque already
            // cleared.
            if (closed) {
                return null;
            }
            TupleQueueEvent e = events.pollFirst();
            memoryUsed -= e.getLength();
            return e;
        } finally {
            lock.unlock();
        }
    }

    /** Drops the waiting events and wakes the waiting reader. */
    public void close() {
        lock.lock();
        try {
            closeLocked();
        } finally {
            lock.unlock();
        }
    }

    private void closeLocked() {
        closed = true;
        events.clear();
        memoryUsed = 0;
        notEmpty.signalAll();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * @return the number of events waiting
     */
    public int size() {
        lock.lock();
        try {
            return events.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the bytes of tuples waiting
     */
    public int getMemoryUsed() {
        lock.lock();
        try {
            // Clamped because memoryUsed is a long and the configured limit may exceed the int
            // range.
            return (int) Math.min(Integer.MAX_VALUE, memoryUsed);
        } finally {
            lock.unlock();
        }
    }
}
