/*
 * Coordinates the cursors of one table through this object's monitor: one thread at a time holds
 * the writer role, recorded in writer and writeCursors, and read cursors of other threads wait for
 * it while readersExcludeWriters is true. registerModifyCursor takes a snapshot of the read
 * cursors under the lock and materializes them outside it, so materializeOrBlock may block without
 * holding the monitor. Every register must be matched by an unregister of the same cursor object,
 * since the writer role is released only when the thread's last modify cursor is unregistered.
 * Subclasses supply the checks and the waiting and materializing policy.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the cursors open on one table. Before a modify cursor is registered, every open
 * read cursor is materialized (or waited for), so that no reader sees the table change under it.
 * The modify cursors of one thread at a time are open: another thread registering a modify cursor
 * (or, where readers read the live rows, a read cursor) waits until they are all unregistered.
 * Unregistering a cursor that is not registered does nothing.
 */
public abstract class MaterializationManager {

    protected final RuntimeTableImpl<?> table;

    /** Open read cursors, in registration order. */
    protected final List<RuntimeCursor> readCursors = new ArrayList<RuntimeCursor>();

    /** Open modify cursors; nested ones (of the same thread) after the outer ones. */
    protected final List<RuntimeCursor> writeCursors = new ArrayList<RuntimeCursor>();

    /** The thread whose modify cursors are open, or null. */
    private Thread writer;

    /**
     * Volatile so that a shutdown from one thread is seen by registering threads that read it
     * outside the monitor; it only ever goes from true to false.
     */
    private volatile boolean valid = true;

    protected MaterializationManager(RuntimeTableImpl<?> table) {
        this.table = table;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * After shutdown the table is no longer valid.
     */
    public void shutdown() {
        valid = false;
    }

    /**
     * @return the innermost open modify cursor, or null
     */
    public RuntimeCursor getWriteCursor() {
        synchronized (this) {
            // The last cursor added is the innermost, since nested cursors are added after the
            // outer ones.
            return writeCursors.isEmpty() ? null : writeCursors.get(writeCursors.size() - 1);
        }
    }

    public void registerReadCursor(RuntimeCursor rc) throws EvalException {
        // The validity and caller checks run before the monitor is taken.
        checkValid();
        checkModuleLockSynchronized();
        synchronized (this) {
            // The writing thread itself may open read cursors; only readers from other threads
            // wait.
            if (readersExcludeWriters()) {
                awaitNoOtherWriter();
            }
            readCursors.add(rc);
        }
    }

    /**
     * @return true if readers read the rows that a writer changes, so that a reader must not
     *         start while another thread writes
     */
    protected boolean readersExcludeWriters() {
        return true;
    }

    private void awaitNoOtherWriter() throws EvalException {
        Thread current = Thread.currentThread();
        // Loops because a wakeup does not guarantee the writer role is free, as another thread may
        // have taken it first; notifyAll in unregisterModifyCursor wakes the waiters. The current
        // writer passes straight through, which is what allows nested modify cursors.
        while (writer != null && writer != current) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the EvalException is thrown, so code
                // further up still sees the interrupt.
                Thread.currentThread().interrupt();
                throw new EvalException(Msg.format("Interrupted while waiting for table {0}", table.getPath()), e);
            }
        }
    }

    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
        synchronized (this) {
            // Removal is by identity, not equals, so two distinct but equal cursors are tracked
            // apart.
            removeIdentical(readCursors, rc);
        }
        // Called after the monitor is released.
        notifyWaitersOfMaterialization();
    }

    /**
     * Registers rc, then materializes the open read cursors (see {@link #materializeOrBlock}).
     * If that fails, rc is to be unregistered all the same.
     */
    public void registerModifyCursor(RuntimeCursor rc) throws EvalException {
        checkValid();
        checkModuleLockSynchronized();
        checkUpstreamMaterialization();
        List<RuntimeCursor> readers;
        synchronized (this) {
            // Another thread's writer role makes this wait; the same thread nests its modify
            // cursor.
            awaitNoOtherWriter();
            writer = Thread.currentThread();
            writeCursors.add(rc);
            // The snapshot lets the loop run without the monitor, so materializeOrBlock can wait
            // for readers whose unregistering needs that monitor.
            readers = new ArrayList<RuntimeCursor>(readCursors);
        }
        for (RuntimeCursor reader : readers) {
            // true means the reader no longer reads the table, so it leaves the list and later
            // modify cursors skip it; false leaves it registered.
            if (materializeOrBlock(reader)) {
                synchronized (this) {
                    removeIdentical(readCursors, reader);
                }
            }
        }
    }

    public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException {
        synchronized (this) {
            // The writer role is released only when the cursor was found and was the thread's
            // last: with an outer and a nested cursor, removing the nested one keeps the role and
            // removing the outer one frees it and wakes the waiters.
            if (removeIdentical(writeCursors, rc) && writeCursors.isEmpty()) {
                writer = null;
                notifyAll();
            }
        }
        notifyWaitersOfMaterialization();
    }

    private void checkValid() throws EvalException {
        if (!valid) {
            throw new RuntimeTable.InvalidTableException(table.getPath());
        }
    }

    private static boolean removeIdentical(List<RuntimeCursor> list, RuntimeCursor rc) {
        // Searched from the end, so if one cursor was added twice the later entry is removed; the
        // result tells whether anything was removed.
        for (int i = list.size() - 1; i >= 0; --i) {
            if (list.get(i) == rc) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Checks that the caller may use the table without further locking. */
    protected abstract void checkModuleLockSynchronized();

    /** Checks that the tables this one depends on have materialized their readers. */
    protected abstract void checkUpstreamMaterialization();

    /** Wakes the threads waiting in {@link #materializeOrBlock}. */
    protected abstract void notifyWaitersOfMaterialization();

    /**
     * Makes the read cursor rc safe from the coming modification: materializes it, or waits until
     * it is closed.
     *
     * @return true if rc no longer reads the table
     */
    protected abstract boolean materializeOrBlock(RuntimeCursor rc) throws EvalException;

    @Override
    public String toString() {
        synchronized (this) {
            return Msg.format("{0} readers, {1} writers", readCursors.size(), writeCursors.size());
        }
    }
}
