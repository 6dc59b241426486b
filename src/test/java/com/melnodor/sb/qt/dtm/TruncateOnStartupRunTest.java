/*
 * Runs a one-table application three times in a row against the same transactional-memory storage,
 * to show that rows survive between runs unless the table's truncate flag is set. Each run builds,
 * optionally writes a key, reads key 1 and stops the runner in a finally block, so the next run
 * starts with whatever storage state the previous one left behind.
 */
package com.melnodor.sb.qt.dtm;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The truncate setting of a transactional-memory query table: its rows outlive a run of the
 * application, unless the table is set to be truncated when it starts.
 */
public class TruncateOnStartupRunTest {

    /** Runs the application with table TruncatedRows, writes the given key (if any), reads key 1. */
    private static List<Tuple> run(boolean truncate, Integer key) throws Exception {
        // Each call builds a fresh application, so persistence seen here is across separate
        // containers, not within one.
        AppRunner runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.makeWithModule("test.App", b -> {
            QueryDataParamsIr params = (QueryDataParamsIr) AppRunner.keyTable(b, "TruncatedRows", NoMatchMode.NULL)
                    .dataParams().get();
            params.storageMethod().set(StorageMethod.TRANSACTIONAL_MEMORY);
            // Truncate is the only setting that differs between the runs.
            params.truncate().set(truncate);
        }));
        try {
            List<Tuple> found = runner.collect("Found");
            // A null key skips the write, so the read can only find rows left over from an earlier
            // run.
            if (key != null) {
                runner.enqueue("Write", key);
            }
            runner.enqueue("Read", 1);
            return found;
        } finally {
            runner.stop();
        }
    }

    @Test
    public void aRowOutlivesARunUnlessTheTableIsTruncatedOnStartup() throws Exception {
        // The three runs depend on their order: the first writes 1 and reads it back, the second
        // writes nothing but still finds 1, and the third, truncating at start, finds no row and
        // reads a single null field.
        assertEquals(Arrays.<Object>asList(1), AppRunner.values(run(false, 1).get(0)));
        assertEquals(Arrays.<Object>asList(1), AppRunner.values(run(false, null).get(0)));
        assertEquals(Arrays.<Object>asList((Object) null), AppRunner.values(run(true, null).get(0)));
    }
}
