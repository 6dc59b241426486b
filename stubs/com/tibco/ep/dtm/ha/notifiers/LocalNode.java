// Part of the stand-in for the host platform's com.tibco.ep.dtm.ha.notifiers (not served by any registry).
package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one local node is the whole cluster: it is active, in the zones it is asked about, and they
 * have quorum. A new notifier is told so once the transaction that made it commits (at once when
 * there is none), on the notifier thread, as the platform tells notifiers of state changes.
 */
final class LocalNode {
    private static final ExecutorService NOTIFIER_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ha-notifier");
        t.setDaemon(true);
        return t;
    });

    private LocalNode() {
    }

    /** Runs call for the notifier after the current transaction commits, unless it was deleted. */
    static void tell(Object notifier, Runnable call) {
        Runnable task = () -> {
            if (!ManagedObject.isEmpty(notifier)) {
                call.run();
            }
        };
        if (!Transaction.isActive()) {
            NOTIFIER_THREAD.execute(task);
            return;
        }
        new TransactionNotifier() {
            @Override
            public void onCommit() {
                NOTIFIER_THREAD.execute(task);
            }
        };
    }
}
