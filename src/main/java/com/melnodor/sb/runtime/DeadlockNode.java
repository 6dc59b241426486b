/*
 * Tracks, per thread, which other thread it is blocked on, so that a bounded wait can be refused
 * when it would close a cycle. Each thread gets one node lazily from a thread-local. A node
 * publishes its target in a volatile field only for the length of a wait, and other threads walk
 * these fields to find a chain leading back to themselves. Each wait method checks for the cycle
 * first, then sets the field, waits with a timeout, and clears the field in finally.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.ResetableCountDownLatch;

import java.util.concurrent.TimeUnit;

/**
 * A thread as a node of the wait-for graph between threads that pass tuples to each other (e.g.
 * a producer waiting for room in the queue its consumer drains). Before a thread waits for
 * another, it asks whether the other is waiting (directly or through others) for it: then
 * waiting would deadlock and the caller must not wait.
 */
public final class DeadlockNode {

    /**
     * A thread's node is made on its first call to getCurrentNode and named after the thread at
     * that moment; renaming the thread later does not change the node's name.
     */
    private static final ThreadLocal<DeadlockNode> CURRENT = new ThreadLocal<DeadlockNode>() {
        @Override
        protected DeadlockNode initialValue() {
            return new DeadlockNode(Thread.currentThread().getName());
        }
    };

    private final String name;
    /** the node this one waits for now, null when it does not wait */
    private volatile DeadlockNode waitingFor;

    private DeadlockNode(String name) {
        this.name = name;
    }

    /**
     * @return the node of the calling thread
     */
    public static DeadlockNode getCurrentNode() {
        return CURRENT.get();
    }

    /**
     * @return true if target waits, directly or through other nodes, for this node
     */
    private boolean wouldDeadlock(DeadlockNode target) {
        int guard = 0;
        // Follows waitingFor links starting at target; the guard caps the walk at 10000 steps, so
        // a cycle among other nodes that never reaches this one still ends, and the result is
        // false.
        for (DeadlockNode n = target; n != null && guard < 10000; n = n.waitingFor, ++guard) {
            if (n == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits on lock (whose monitor the caller holds) for at most timeoutMs, unless that could
     * deadlock with target.
     * @return true if waiting would deadlock (nothing was waited for)
     */
    public boolean isDeadlockElseWait(DeadlockNode target, Object lock, int timeoutMs) {
        // A null target means there is nothing to wait for, so the result is false and nothing
        // waits; a target equal to this node counts as a deadlock and gives true.
        if (target == null || target == this) {
            return target == this;
        }
        if (wouldDeadlock(target)) {
            return true;
        }
        waitingFor = target;
        try {
            // Math.max keeps the timeout positive because wait(0) would block with no limit;
            // timeoutMs 0 or -5 waits 1 ms. The caller must hold lock's monitor or wait throws
            // IllegalMonitorStateException.
            lock.wait(Math.max(1, timeoutMs));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the method then reports
            // no deadlock.
            Thread.currentThread().interrupt();
        } finally {
            // Cleared on every exit, so an old edge never makes another thread refuse to wait.
            waitingFor = null;
        }
        return false;
    }

    /**
     * Waits on the latch for at most timeoutMs, unless that could deadlock with target.
     * @return true if waiting would deadlock (nothing was waited for)
     */
    public boolean isDeadlockElseAwait(DeadlockNode target, ResetableCountDownLatch latch, int timeoutMs) {
        if (target == null || target == this) {
            return target == this;
        }
        if (wouldDeadlock(target)) {
            return true;
        }
        waitingFor = target;
        try {
            // Uses the same 1 ms floor as the monitor wait; the latch's result is ignored, so the
            // caller cannot tell a timeout from a release.
            latch.await(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            waitingFor = null;
        }
        return false;
    }

    @Override
    public String toString() {
        return "DeadlockNode[" + name + "]";
    }
}
