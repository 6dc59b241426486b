/*
 * Builds runtime environments from small configuration documents and checks that each named
 * section reaches the part that reads it. The parallel region queue parameters go to the module's
 * boundary sequencer, operator parameters to the expressions of EventFlow and StreamSQL modules,
 * and data sources to the typecheck environment. Each application test starts an AppRunner and
 * stops it in finally, so a failing assertion does not leave it running.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melnodor.sb.Constants;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.modules.queues.StreamTargetSequencer;

import java.util.List;

import org.junit.Test;

/**
 * Settings of a server configuration, under the section and parameter names that {@link SBDConf}
 * gives them, reach the parts of the runtime that use them.
 */
public class ConfNamesTest {

    /**
     * Wraps the given sections in the configuration root element. The environment is set to leader
     * status and has intermediate stream dequeue turned off before any application is built on it.
     */
    private static RuntimeEnv env(String sections) throws StreamBaseException {
        RuntimeEnv env = new RuntimeEnv(new SBDConf("<streambase-configuration>" + sections + "</streambase-configuration>"),
            TypecheckEnv.createTestTypecheckEnv());
        env.setIntermediateStreamDequeueEnabled(false);
        env.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
        return env;
    }

    @Test
    public void parallelRegionQueueParametersReachTheQueues() throws Exception {
        String sections = "<parallel-region-queues>"
            + "<param name='default-max-buffer-size' value='4096'/>"
            + "<param name='default-max-processing-batch-size' value='7'/>"
            + "<param name='drain-before-shutdown' value='false'/>"
            + "<param name='expansion-delay-ms' value='33'/>"
            + "</parallel-region-queues>";
        // A minimal In to Map to Out module, whose parallel boundary sequencer is then read back
        // for the four configured values.
        AppRunner r = new AppRunner(env(sections), EventFlowApplicationBuilder.makeWithModule("test.Q", b -> {
            BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
            b.chain(in, b.addMap("M", tl -> tl.withAll().fromInput()), b.addOutputStream("Out"));
        }));
        try {
            StreamTargetSequencer q = r.container.getModule().getParallelBoundarySequencer();
            // Each param lands on its own getter: 4096 as the buffer size, 7 as the batch size,
            // false for draining and 33 as the expansion delay in milliseconds.
            assertEquals(4096, q.getParallelRegionQueueMaxBufferSize());
            assertEquals(7, q.getParallelRegionQueueMaxProcessingBatchSize());
            assertFalse(q.isParallelRegionQueueDrainBeforeShutdown());
            assertEquals(33, q.getParallelRegionQueueExpansionDelayMilliseconds());
        } finally {
            r.stop();
        }
    }

    /**
     * operator-parameters are the global parameters: below the values a module is given and the
     * defaults a StreamSQL module declares.
     */
    @Test
    public void operatorParametersAreTheApplicationsGlobalParameters() throws Exception {
        String sections = "<operator-parameters><operator-parameter name='THRESH' value='5'/>"
            + "<operator-parameter name='n' value='100'/></operator-parameters>";
        AppRunner r = new AppRunner(env(sections), EventFlowApplicationBuilder.makeWithModule("test.P", b -> {
            BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
            // THRESH is 5 from the configuration, so the filter keeps only tuples with a greater
            // than 5.
            b.chain(in, b.addFilter("F", false, "a > ${THRESH}"), b.addOutputStream("Out"));
        }));
        try {
            List<Tuple> out = r.collect("Out");
            r.enqueue("In", 4);
            r.enqueue("In", 6);
            // Of the enqueued values 4 and 6, only 6 passes, so exactly one tuple arrives.
            assertEquals(1, out.size());
            assertEquals(6, out.get(0).getField(0));
        } finally {
            r.stop();
        }
        // The module declares n with default 1 while the configuration gives n as 100. The
        // expected 7 is 1 + 1 + 5, so the module's own default wins over the global n, while
        // THRESH still comes from the configuration.
        r = AppRunner.ssql(env(sections), "CREATE PARAMETERS (n DEFAULT 1);\n"
            + "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT a + ${n} + ${THRESH} AS b FROM In INTO Out;\n");
        try {
            List<Tuple> out = r.collect("Out");
            r.enqueue("In", 1);
            assertEquals(7, out.get(0).getField(0));
        } finally {
            r.stop();
        }
    }

    @Test
    public void dataSourcesAreFoundUnderGlobal() throws StreamBaseException {
        SBDConf conf = new SBDConf("<streambase-configuration><global><data-sources>"
            + "<data-source name='db'><uri value='jdbc:x://h/d'/><param name='user' value='u'/></data-source>"
            + "</data-sources></global></streambase-configuration>");
        // The data source is declared inside global, and looking it up by name gives back the uri
        // it was declared with.
        assertEquals("jdbc:x://h/d", new TypecheckEnv(conf).getDataSource("db").getURI());
    }
}
