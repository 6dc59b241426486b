package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.SBARContainerDescriptor;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Test;

/**
 * Aggregates over windows computed by running applications: StreamSQL tuple windows grouped by a
 * key, and EventFlow windows on a field's value.
 */
public class AggregateRunTest {

    private ContainerManager cm;
    private StreamInfo in;
    private final List<List<Object>> out = new ArrayList<List<Object>>();

    private void load(String select) throws StreamBaseException {
        String text = "CREATE INPUT STREAM In (k string, v double);\nCREATE OUTPUT STREAM Out;\n" + select + " INTO Out;\n";
        start(new MemoryModuleResolver("agg.ssql", text), "agg.ssql");
    }

    /** EventFlow In -> Aggregate (windows of size 10, advance 5 on v) -> Out. */
    private void loadValueWindows(String... targets) throws StreamBaseException {
        EventFlowApplicationBuilder efb = EventFlowApplicationBuilder.makeWithModule("test.Agg", b -> {
            BoxIr input = b.addInputStream("In", s -> s.addField("k", DataType.STRING).addField("v", DataType.DOUBLE));
            OperatorIr agg = b.addAggregate("A", p -> p.withDimension("d", d -> d.withNbTupleSize(10)).withTargetList(tl -> {
                tl.withNone().fromInput();
                for (int i = 0; i < targets.length; i++) {
                    tl.withInclude("r" + i, targets[i]);
                }
            }));
            AggregateDimensionIr d = ((AggregateParamsIr) agg.getOpParams()).getDimensions().get(0);
            d.setType(WindowTypes.VALUE.toString());
            d.setValue("v");
            d.setAdvance("5");
            b.chain(input, agg, b.addOutputStream("Out"));
        });
        start(efb.getModuleResolver(), efb.getMainModuleName());
    }

    private void start(ModuleResolver resolver, String main) throws StreamBaseException {
        RuntimeEnv env = new RuntimeEnv(new SBDConf(SBDConf.EMPTY_CONF.serialize()), TypecheckEnv.createTestTypecheckEnv());
        env.setIntermediateStreamDequeueEnabled(false);
        env.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
        cm = new ContainerManager(env, null);
        AppParseContext pc = new AppParseContext(resolver, env.getTypecheckEnv(), env.getConfFile());
        pc.setIntermediateStreamDequeueEnabled(false);
        App app = App.create(resolver.findModule(main), pc,
                new ModuleParseContext(new Params(), new Params(), 6), new NullProgressMonitor());
        SBARGenerator gen = new SBARGenerator(env, resolver, new Params(), new Params(), 1);
        SBARGenerator.SBAR sbar = gen.create("default", gen.generate(app, SBARGenerator.createClassName("default", app), 16),
                null, ProgressMonitorWithWarnings.nullMonitor());
        Container container = cm.addContainer(new SBARContainerDescriptor("default", sbar, Location.NOWHERE, "<test>"),
                null, null, ProgressMonitorWithWarnings.nullMonitor());
        for (Container c : cm.containers()) {
            c.start();
        }
        com.melnodor.sb.runtime.Module m = container.getModule();
        m.getStreamConnections(new Path("Out"), CaptureTransformStrategy.FLATTEN).addStreamTarget(
                new StreamTargetImpl(new Path("test", "Out")) {
                    @Override
                    public void enqueue(DataClassBase dc) throws EvalException {
                        try {
                            Tuple t = dc.serializeToSanitizedTuple(CaptureManager.findCaptureManager(m));
                            List<Object> v = new ArrayList<Object>();
                            for (int i = 0; i < t.getSchema().getFieldCount(); i++) {
                                v.add(t.getField(i));
                            }
                            out.add(v);
                        } catch (StreamBaseException e) {
                            throw new EvalException(e.getMessage(), e);
                        }
                    }

                    @Override
                    public DataClassBase newDataClass() {
                        return null;
                    }
                });
        in = m.getMetaData().getStream(new Path("In"), CaptureTransformStrategy.FLATTEN);
    }

    private void send(String k, double v) throws StreamBaseException {
        Tuple t = in.getProps().getSchema().createTuple();
        t.setField(0, k);
        t.setField(1, v);
        in.getEnqueuer().enqueue(t);
    }

    @After
    public void stop() throws StreamBaseException {
        if (cm != null) {
            cm.stopContainers();
            cm.shutdown(true);
        }
    }

    @Test
    public void slidingTupleWindowsPerGroup() throws Exception {
        load("SELECT k, avg(v) AS a, count() AS n, lastval(v) AS l, sum(v) AS s, stdev(v) AS sd,"
                + " aggregatelist(v) AS al, count_distinct(v) AS cd"
                + " FROM In [SIZE 3 ADVANCE 2 TUPLES] GROUP BY k");
        send("x", 1);
        send("y", 10);
        send("x", 2);
        send("x", 3);
        assertEquals(1, out.size());
        assertEquals(Arrays.<Object>asList("x", 2.0, 3, 3.0, 6.0, 1.0, Arrays.asList(1.0, 2.0, 3.0), 3), out.get(0));
        send("y", 20);
        send("x", 3);
        send("x", 5);
        // x's second window opened with its third tuple: 3, 3, 5; y has two tuples only
        assertEquals(2, out.size());
        assertEquals(Arrays.<Object>asList("x", 11.0 / 3, 3, 5.0, 11.0, Math.sqrt(4.0 / 3), Arrays.asList(3.0, 3.0, 5.0), 2),
                out.get(1));
    }

    @Test
    public void streamSqlValueWindows() throws Exception {
        load("SELECT count() AS n, sum(v) AS s, openval() AS o FROM In [SIZE 10 ADVANCE 5 ON v]");
        send("x", 1);
        send("x", 2);
        send("x", 7);
        send("x", 12);
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(3, 10.0, 1.0)), out);
    }

    @Test
    public void valueWindowsOpenAlignedAndCloseOnLaterValues() throws Exception {
        loadValueWindows("count()", "sum(v)", "openval()", "closeval()", "getWindowID()");
        send("x", 1);
        send("x", 2);
        send("x", 7);
        assertEquals(0, out.size());
        // 12 closes [1, 11); 30 closes [6, 16) and [11, 21) and opens [21, 31) and [26, 36)
        send("x", 12);
        send("x", 30);
        send("x", 40);
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(3, 10.0, 1.0, 11.0, 0),
                Arrays.<Object>asList(2, 19.0, 6.0, 16.0, 1), Arrays.<Object>asList(1, 12.0, 11.0, 21.0, 2),
                Arrays.<Object>asList(1, 30.0, 21.0, 31.0, 3), Arrays.<Object>asList(1, 30.0, 26.0, 36.0, 4)), out);
    }
}
