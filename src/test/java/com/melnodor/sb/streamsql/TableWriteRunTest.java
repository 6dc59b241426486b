package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.SBARContainerDescriptor;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteFailMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;
import com.melnodor.sb.util.Location;

import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * Runs an application in a container: rows written into a table by one stream are read by a query
 * on another.
 */
public class TableWriteRunTest {

    @Test(timeout = 60000)
    public void rowWrittenByOneStreamIsReadByAnother() throws Exception {
        RuntimeEnv env = new RuntimeEnv(new SBDConf(SBDConf.EMPTY_CONF.serialize()), TypecheckEnv.createTestTypecheckEnv());
        env.getTypecheckEnv().setNowImpl(Now.IMPL_DEFAULT);
        env.setIntermediateStreamDequeueEnabled(false);
        env.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
        ContainerManager cm = new ContainerManager(env, null);
        EventFlowApplicationBuilder efb = EventFlowApplicationBuilder.makeWithModule("tw.WriteRead", b -> {
            b.addNamedSchema("Row", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING));
            TableSchemaIr ts = b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "k"));
            DataConstructIr table = b.addQueryTable("T", ts);
            BoxIr put = b.addInputStream("Put", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING));
            OperatorIr write = b.addQueryOperator("W", table, p -> p.withOperation(QueryOperation.WRITE)
                    .withWriteType(WriteType.INSERT).withWriteFailAction(WriteFailMode.UPDATE)
                    .withInsertTargetList(tl -> tl.withAll().fromInput())
                    .withUpdateTargetList(tl -> tl.withNone().fromInput().withInclude("v", "current.v + input.v"))
                    .withTargetList(tl -> tl.withNone().fromInput().withAll().fromNew()));
            b.chain(put, write, b.addOutputStream("Written"));
            BoxIr get = b.addInputStream("Get", s -> s.addField("a", DataType.INT));
            OperatorIr read = b.addQueryOperator("R", table, p -> p.withOperation(QueryOperation.READ)
                    .withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "a").withFallbackMode(NoMatchMode.NULL)
                    .withTargetList(tl -> tl.withAll().fromInput().withAll().fromCurrent()));
            BoxIr out = b.addOutputStream("Out");
            b.chain(get, read, out);
        });
        ModuleResolver resolver = efb.getModuleResolver();
        AppParseContext pc = new AppParseContext(resolver, env.getTypecheckEnv(), env.getConfFile());
        pc.setIntermediateStreamDequeueEnabled(false);
        App app = App.create(resolver.findModule(efb.getMainModuleName()), pc,
                new ModuleParseContext(new Params(), new Params(), 6), new NullProgressMonitor());
        SBARGenerator gen = new SBARGenerator(cm.getEnv(), resolver, new Params(), new Params(), 1);
        AppGenResults res = gen.generate(app, SBARGenerator.createClassName("default", app), 16);
        SBARGenerator.SBAR sbar = gen.create("default", res, null, ProgressMonitorWithWarnings.nullMonitor());
        ContainerDescriptor cd = new SBARContainerDescriptor("default", sbar, Location.NOWHERE, "<test>");
        Container c = cm.addContainer(cd, null, null, ProgressMonitorWithWarnings.nullMonitor());
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        c.getModule().getStreamConnections(new Path("Out"), CaptureTransformStrategy.FLATTEN)
                .addStreamTarget(new StreamTarget() {
                    public void enqueue(DataClassBase dc) throws EvalException {
                        got.add(dc.toString());
                    }

                    public DataClassBase newDataClass() {
                        return null;
                    }

                    public Path getPath() {
                        return new Path("default", "collector");
                    }
                });
        try {
            for (Container k : cm.containers()) {
                k.start();
            }
            enqueue(c, "Put", 1, "a");
            enqueue(c, "Put", 2, "b");
            enqueue(c, "Put", 1, "c"); // duplicate key: the update appends
            enqueue(c, "Get", 1, null);
            enqueue(c, "Get", 3, null);
            for (int i = 0; i < 100 && got.size() < 2; ++i) {
                Thread.sleep(50);
            }
            assertEquals("[(1,1,ac), (3,null,null)]", got.toString());
        } finally {
            cm.stopContainers();
            cm.shutdown(true);
        }
    }

    private static void enqueue(Container c, String stream, int k, String v) throws Exception {
        StreamInfo si = c.getModule().getMetaData().getStream(new Path(stream), CaptureTransformStrategy.FLATTEN);
        Schema s = si.getProps().getSchema();
        Tuple t = s.createTuple();
        t.setInt(0, k);
        if (v != null) {
            t.setString(1, v);
        }
        si.getEnqueuer().enqueue(t);
    }
}
