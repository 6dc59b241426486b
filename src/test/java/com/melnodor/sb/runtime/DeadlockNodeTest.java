/*
 * Checks deadlock detection between two threads' DeadlockNode objects: a second thread waits on
 * the main thread's node, and while it does, the main thread asking to wait on it is reported as a
 * deadlock. Once the second thread is woken and has finished, the same request from the main
 * thread performs a bounded wait instead.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class DeadlockNodeTest {

    @Test
    public void waitingForAThreadThatWaitsForUsIsADeadlock() throws Exception {
        // Each thread obtains its own node; the one taken here belongs to the test's thread.
        final DeadlockNode main = DeadlockNode.getCurrentNode();
        final AtomicReference<DeadlockNode> other = new AtomicReference<DeadlockNode>();
        final CountDownLatch waiting = new CountDownLatch(1);
        final Object lock = new Object();
        Thread t = new Thread(() -> {
            other.set(DeadlockNode.getCurrentNode());
            waiting.countDown();
            synchronized (lock) {
                // waits (up to 2s) for the main thread
                other.get().isDeadlockElseWait(main, lock, 2000);
            }
        });
        t.start();
        // The latch only proves the other node is published; the sleep gives the thread time to be
        // inside its wait, but does not guarantee it.
        waiting.await();
        Thread.sleep(200);
        Object mine = new Object();
        synchronized (mine) {
            // the other thread waits for us: waiting for it would deadlock
            assertTrue(main.isDeadlockElseWait(other.get(), mine, 10));
        }
        synchronized (lock) {
            // Notifying the lock wakes the other thread well before its 2000 ms timeout, so join
            // returns without waiting it out.
            lock.notifyAll();
        }
        t.join();
        synchronized (mine) {
            // nobody waits any more: a bounded wait happens
            assertFalse(main.isDeadlockElseWait(other.get(), mine, 1));
        }
    }
}
