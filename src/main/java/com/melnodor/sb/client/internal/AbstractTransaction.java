/*
 * Subclasses put their work in executeTaskImpl and callers invoke executeTask, which either joins
 * the caller's transaction or opens one named after the task. Static helpers wrap the platform's
 * transaction queries and let code defer cleanup until the current transaction ends.
 */
package com.melnodor.sb.client.internal;

import com.kabira.platform.Transaction;
import com.kabira.platform.swbuiltin.TransactionNotifier;
import com.melnodor.sb.StreamBaseException;

/**
 * A task run in a platform transaction. {@link #executeTask} runs {@link #executeTaskImpl} in a
 * new transaction, or in the active one when there is one. A StreamBaseException from the task
 * rolls the transaction back and is rethrown; an unchecked one rolls it back and comes out as
 * {@link Transaction.InvocationRunException} with the exception as cause.
 */
public abstract class AbstractTransaction {
    private final String name;
    private final TransactionIsolationLevel isolationLevel;

    public AbstractTransaction(String name, TransactionIsolationLevel isolationLevel) {
        this.name = name;
        this.isolationLevel = isolationLevel;
    }

    /**
     * The work of the task.
     * @throws StreamBaseException to roll the transaction back
     */
    public abstract void executeTaskImpl() throws StreamBaseException;

    public void executeTask() throws StreamBaseException {
        // Inside an active transaction the task runs inline: a StreamBaseException propagates
        // straight to the caller and this method rolls nothing back.
        if (Transaction.isActive()) {
            executeTaskImpl();
            return;
        }
        // A one-element array, because the anonymous Transaction subclass cannot assign a local
        // variable; it carries the checked exception out of run, whose signature allows only
        // Rollback.
        final StreamBaseException[] failure = new StreamBaseException[1];
        new Transaction(name) {
            @Override
            protected void run() throws Rollback {
                try {
                    executeTaskImpl();
                } catch (StreamBaseException e) {
                    failure[0] = e;
                    // Throwing Rollback makes execute undo the transaction's work; the saved
                    // exception is rethrown only after execute returns.
                    throw new Rollback();
                }
            }
        }.execute();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * @return true if transactions can be run in this process
     */
    public static boolean transactionAvailable() {
        return true;
    }

    /**
     * @return true if this thread is in a transaction
     */
    public static boolean isTransactionActive() {
        return Transaction.isActive();
    }

    /**
     * Makes the active transaction roll back when it ends.
     */
    public static void setRollbackOnly() {
        Transaction.setRollbackOnly();
    }

    /**
     * Runs the finalizer when the active transaction ends, committed or rolled back; with no
     * transaction active, at once.
     */
    public static void addTaskFinalizer(final Runnable finalizer) {
        // With no transaction there is nothing to wait for, so the finalizer runs before this
        // method returns.
        if (!Transaction.isActive()) {
            finalizer.run();
            return;
        }
        // Commit and rollback run the same finalizer, so it fires whichever way the transaction
        // ends.
        new TransactionNotifier() {
            @Override
            public void onCommit() {
                finalizer.run();
            }

            @Override
            public void onRollback() {
                finalizer.run();
            }
        };
    }

    @Override
    public String toString() {
        return "transaction " + name + " (" + isolationLevel + ")";
    }
}
