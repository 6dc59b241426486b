package com.melnodor.sb.eventflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.sbd.SBDConf;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * Settings of an application's query tables and query operators that are handed on to the
 * table's typecheck and the operator's run.
 */
public class HandOnRunTest {

    @Test
    public void aReadWithNoNoMatchModeOutputsNothingWhenNoRowMatches() throws Exception {
        AppRunner runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.makeWithModule("test.App",
                b -> AppRunner.keyTable(b, "Rows", null)));
        try {
            List<Tuple> found = runner.collect("Found");
            runner.enqueue("Write", 1);
            runner.enqueue("Read", 2);
            runner.enqueue("Read", 1);
            assertEquals(1, found.size());
            assertEquals(Arrays.<Object>asList(1), AppRunner.values(found.get(0)));
        } finally {
            runner.stop();
        }
    }

    @Test
    public void aReplicatedTableIsSetUpForReplicationWhenHighAvailabilityIsEnabled() throws Exception {
        SBDConf ha = new SBDConf("<streambase-configuration><high-availability>"
                + "<param name=\"enabled\" value=\"true\"/></high-availability></streambase-configuration>");
        typecheck(ha, false);
        typecheck(SBDConf.EMPTY_CONF, true);
        try {
            typecheck(ha, true);
            fail("replication not set up");
        } catch (StreamBaseException e) {
            assertTrue(e.toString(), e.toString().contains("Error setting up replication on table Rows"));
        }
    }

    private static void typecheck(SBDConf conf, boolean replicated) throws StreamBaseException {
        EventFlowApplicationBuilder efb = EventFlowApplicationBuilder.makeWithModule("test.App",
                b -> ((QueryDataParamsIr) AppRunner.keyTable(b, "Rows", null).dataParams().get())
                        .replicated().set(replicated));
        App.create(efb.getModuleResolver().findModule(efb.getMainModuleName()),
                new AppParseContext(efb.getModuleResolver(), TypecheckEnv.createTestTypecheckEnv(), conf),
                new ModuleParseContext(new Params(), new Params(), 6), new NullProgressMonitor());
    }

    /** A table declared without a schema and written by an applied module is read in the outer module. */
    @Test
    public void anOuterTableBoundToAModulesOutputTableReadsItsRows() throws Exception {
        String inner = "CREATE INPUT STREAM MIn (k int, v int);\n"
                + "CREATE OUTPUT TABLE MT (k int, v int, PRIMARY KEY (k));\n"
                + "INSERT INTO MT SELECT k, v FROM MIn;\n";
        String outer = "CREATE INPUT STREAM In (k int, v int);\n"
                + "CREATE TABLE T;\n"
                + "APPLY MODULE \"Inner.ssql\" FROM MIn = In INTO MT = T;\n"
                + "CREATE INPUT STREAM Q (k int);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT T.v FROM Q, T WHERE T.k = Q.k INTO Out;\n";
        AppRunner runner = new AppRunner(AppRunner.testEnv(), new MultipleModuleResolver(
                new MemoryModuleResolver("Inner.ssql", inner), new MemoryModuleResolver("test.ssql", outer)), "test.ssql");
        try {
            List<Tuple> out = runner.collect("Out");
            runner.enqueue("In", 1, 10);
            runner.enqueue("Q", 1);
            assertEquals(1, out.size());
            assertEquals(Arrays.<Object>asList(10), AppRunner.values(out.get(0)));
        } finally {
            runner.stop();
        }
    }
}
