// Stand-in for the host platform's com.kabira.platform.swbuiltin.TransactionNotifier (not served by any registry).
package com.kabira.platform.swbuiltin;

import com.kabira.platform.Transaction;

/**
 * Made inside a transaction, it is told how the transaction ends, then deleted.
 */
public abstract class TransactionNotifier {

    protected TransactionNotifier() {
        Transaction.addNotifier(this);
    }

    public void onPrepare() {
    }

    public void onCommit() {
    }

    public void onRollback() {
    }
}
