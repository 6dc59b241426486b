// Stand-in for the host platform's com.kabira.platform.Transaction (not served by any registry).
package com.kabira.platform;

import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A unit of work. {@link #execute} runs {@link #run} in the calling thread; a transaction begun
 * while another is active on the thread joins it. At the end the notifiers made in the
 * transaction get onPrepare then onCommit, or onRollback when run threw (a {@link Rollback}
 * or an unchecked exception), and are deleted. On rollback the changes to managed objects made
 * in the transaction (objects made live or deleted, slots set) are undone, last first.
 */
public abstract class Transaction {
    private static final AtomicLong IDS = new AtomicLong();
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    /** Thrown by execute when run threw an unchecked exception; the cause is that exception. */
    public static class InvocationRunException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public InvocationRunException(Throwable cause) {
            super(cause);
        }
    }

    /** Thrown by run to roll the transaction back quietly. */
    public static class Rollback extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private static final class State {
        final String id;
        final List<TransactionNotifier> notifiers = new ArrayList<>();
        final List<Runnable> undo = new ArrayList<>();
        boolean rollbackOnly;

        State(String name) {
            id = IDS.incrementAndGet() + ":" + name;
        }
    }

    private final String name;

    protected Transaction(String name) {
        this.name = name;
    }

    protected abstract void run() throws Rollback;

    public final void execute() {
        State outer = CURRENT.get();
        if (outer != null) {
            try {
                run();
            } catch (Rollback r) {
                outer.rollbackOnly = true;
            }
            return;
        }
        State state = new State(name);
        CURRENT.set(state);
        RuntimeException failure = null;
        try {
            run();
            for (int i = 0; i < state.notifiers.size() && !state.rollbackOnly; i++) {
                state.notifiers.get(i).onPrepare();
            }
        } catch (Rollback r) {
            state.rollbackOnly = true;
        } catch (RuntimeException e) {
            state.rollbackOnly = true;
            failure = new InvocationRunException(e);
        } catch (Error e) {
            end(state, true);
            throw e;
        }
        end(state, state.rollbackOnly);
        if (failure != null) {
            throw failure;
        }
    }

    private static void end(State state, boolean rollback) {
        CURRENT.remove();
        if (rollback) {
            for (int i = state.undo.size() - 1; i >= 0; i--) {
                state.undo.get(i).run();
            }
        }
        for (TransactionNotifier n : state.notifiers) {
            try {
                if (rollback) {
                    n.onRollback();
                } else {
                    n.onCommit();
                }
            } finally {
                if (!ManagedObject.isEmpty(n)) {
                    ManagedObject.delete(n);
                }
            }
        }
    }

    /**
     * @return true if a transaction is active on this thread
     */
    public static boolean isActive() {
        return CURRENT.get() != null;
    }

    /** Makes the active transaction roll back when it ends. */
    public static void setRollbackOnly() {
        current().rollbackOnly = true;
    }

    /**
     * @return the identifier of the active transaction, unique in this process
     */
    public static String getIdentifier() {
        return current().id;
    }

    /** Records how to undo a change to a managed object, if a transaction is active. */
    static void logUndo(Runnable undo) {
        State s = CURRENT.get();
        if (s != null) {
            s.undo.add(undo);
        }
    }

    /** Called by a notifier made inside the active transaction. */
    public static void addNotifier(TransactionNotifier notifier) {
        current().notifiers.add(notifier);
    }

    private static State current() {
        State s = CURRENT.get();
        if (s == null) {
            throw new IllegalStateException("no active transaction");
        }
        return s;
    }
}
