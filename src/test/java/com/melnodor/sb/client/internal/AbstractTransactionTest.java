package com.melnodor.sb.client.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kabira.platform.Transaction;
import com.melnodor.sb.StreamBaseException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AbstractTransactionTest {

    private static void run(final Runnable body) throws StreamBaseException {
        new AbstractTransaction("test", TransactionIsolationLevel.getDefaultValue()) {
            @Override
            public void executeTaskImpl() {
                body.run();
            }
        }.executeTask();
    }

    @Test
    public void failuresAndFinalizers() throws StreamBaseException {
        final List<String> events = new ArrayList<>();
        // A StreamBaseException comes out as itself; the finalizer still runs, at the end.
        final StreamBaseException boom = new StreamBaseException("boom");
        try {
            new AbstractTransaction("checked", TransactionIsolationLevel.getDefaultValue()) {
                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    AbstractTransaction.addTaskFinalizer(() -> events.add("finalized"));
                    assertTrue(events.isEmpty());
                    throw boom;
                }
            }.executeTask();
            fail();
        } catch (StreamBaseException e) {
            assertSame(boom, e);
        }
        assertEquals("[finalized]", events.toString());

        // An unchecked exception comes out wrapped, with itself as cause.
        final IllegalStateException ise = new IllegalStateException("x");
        try {
            run(() -> {
                throw ise;
            });
            fail();
        } catch (Transaction.InvocationRunException e) {
            assertSame(ise, e.getCause());
        }

        // A nested task joins the outer transaction: its finalizer waits for the outer end.
        events.clear();
        run(() -> {
            try {
                run(() -> AbstractTransaction.addTaskFinalizer(() -> events.add("inner")));
            } catch (StreamBaseException e) {
                throw new AssertionError(e);
            }
            assertTrue(AbstractTransaction.isTransactionActive());
            assertTrue(events.isEmpty());
        });
        assertEquals("[inner]", events.toString());
        assertFalse(AbstractTransaction.isTransactionActive());
    }
}
