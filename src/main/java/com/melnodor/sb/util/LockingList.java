/*
 * Runs a task while holding every element's lock, taking one lock per level of recursion so that
 * each is released by its own finally or synchronized block, in reverse order, even when the task
 * throws. Elements that are not a Lock are locked through their monitors.
 */
package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;

/**
 * A list of locks taken together around a task, in list order, and released in
 * reverse order. An element is a {@link Lock} (a {@link Lockee} is told before
 * and after it is taken) or any other object, whose monitor is taken.
 */
public class LockingList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    /** A lock that wants to act around being taken. */
    public interface Lockee extends Lock {
        /** Called before the lock is taken. */
        void beforeLock();

        /** Called once the lock is taken. */
        void afterLock();
    }

    /** Takes all the locks, runs the task and releases them. */
    public void lockAndRun(Runnable task) {
        lockAndRun(0, task);
    }

    private void lockAndRun(int i, Runnable task) {
        // Past the last element all the locks are held, so the task runs here; an empty list runs
        // it with no locks.
        if (i == size()) {
            task.run();
            return;
        }
        Object o = get(i);
        if (o instanceof Lock) {
            Lock l = (Lock) o;
            if (l instanceof Lockee)
                ((Lockee) l).beforeLock();
            l.lock();
            try {
                // afterLock runs inside the try, so the lock is still released if afterLock
                // throws.
                if (l instanceof Lockee)
                    ((Lockee) l).afterLock();
                lockAndRun(i + 1, task);
            } finally {
                l.unlock();
            }
        } else {
            synchronized (o) {
                lockAndRun(i + 1, task);
            }
        }
    }
}
