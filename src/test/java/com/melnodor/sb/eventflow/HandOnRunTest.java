/*
 * Builds small applications and runs them end to end through AppRunner, checking that table and
 * operator settings take effect once the application runs. Each test builds a runner and
 * subscribes with collect before enqueueing, so the returned list holds the tuples that arrive
 * afterwards. It then asserts on that list and stops the runner in a finally block, so a failed
 * assertion still stops it.
 */
package com.melnodor.sb.eventflow;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Settings of an application's query tables and query operators that are handed on to the
 * table's typecheck and the operator's run.
 */
public class HandOnRunTest {

    @Test
    public void aReadWithNoNoMatchModeOutputsNothingWhenNoRowMatches() throws Exception {
        // AppRunner.keyTable builds the module over a table named Rows, with null as its last
        // argument; the test name ties that setting to a read that outputs nothing when no row
        // matches.
        AppRunner runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.makeWithModule("test.App",
                b -> AppRunner.keyTable(b, "Rows", null)));
        try {
            List<Tuple> found = runner.collect("Found");
            runner.enqueue("Write", 1);
            runner.enqueue("Read", 2);
            // Only key 1 was written, so the read of 2 yields nothing and the read of 1 yields one
            // tuple carrying 1.
            runner.enqueue("Read", 1);
            assertEquals(1, found.size());
            assertEquals(Arrays.<Object>asList(1), AppRunner.values(found.get(0)));
        } finally {
            runner.stop();
        }
    }

    /** A table declared without a schema and written by an applied module is read in the outer module. */
    @Test
    public void anOuterTableBoundToAModulesOutputTableReadsItsRows() throws Exception {
        String inner = "CREATE INPUT STREAM MIn (k int, v int);\n"
                + "CREATE OUTPUT TABLE MT (k int, v int, PRIMARY KEY (k));\n"
                + "INSERT INTO MT SELECT k, v FROM MIn;\n";
        // T has no schema of its own; the APPLY binds the inner output table MT to it, so the join
        // with Q sees the rows the inner INSERT writes.
        String outer = "CREATE INPUT STREAM In (k int, v int);\n"
                + "CREATE TABLE T;\n"
                + "APPLY MODULE \"Inner.ssql\" FROM MIn = In INTO MT = T;\n"
                + "CREATE INPUT STREAM Q (k int);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT T.v FROM Q, T WHERE T.k = Q.k INTO Out;\n";
        // The combined resolver lets the outer module find Inner.ssql by the name used in APPLY
        // MODULE, while test.ssql is the module that runs.
        AppRunner runner = new AppRunner(AppRunner.testEnv(), new MultipleModuleResolver(
                new MemoryModuleResolver("Inner.ssql", inner), new MemoryModuleResolver("test.ssql", outer)), "test.ssql");
        try {
            List<Tuple> out = runner.collect("Out");
            runner.enqueue("In", 1, 10);
            // Row (1, 10) reaches the inner table through MIn = In, so the query for key 1 joins
            // it and Out gets v = 10.
            runner.enqueue("Q", 1);
            assertEquals(1, out.size());
            assertEquals(Arrays.<Object>asList(10), AppRunner.values(out.get(0)));
        } finally {
            runner.stop();
        }
    }
}
