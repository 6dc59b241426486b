// Stand-in for the host platform's com.kabira.ktvm.transaction.DeadlockError (not served by any registry).
package com.kabira.ktvm.transaction;

/**
 * Thrown inside a transaction that lost a deadlock; the platform runs the transaction again.
 * Nothing in this one-process stand-in takes locks, so nothing raises it here.
 */
public class DeadlockError extends Error {
    private static final long serialVersionUID = 1L;

    public DeadlockError(String message) {
        super(message);
    }
}
