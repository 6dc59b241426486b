/*
 * Starts an application inside a ContainerManager and gives run tests a way to push tuples in and
 * read them out. The building constructor parses the module with App.create, generates and
 * packages it with SBARGenerator, loads the archive as the container "default" and starts the
 * containers; the archive constructor only loads and starts. collect attaches a stream target that
 * turns each data class into a Tuple, and enqueue builds a tuple from positional values and hands
 * it to the stream's enqueuer. cm and container are set once at construction, and stop must be
 * called to shut the manager down, which the nested Using base does after each test. Static
 * helpers add a keyed query table with its write and read streams to an AppIrBuilder.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.builder.AppIrBuilder;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;

/**
 * The run tests' way into a running application, as the server does it: typechecked, generated and
 * compiled into an SBAR, loaded into the container "default" of a ContainerManager and started; tuples
 * enqueued on input streams and read off output streams.
 */
public class AppRunner {
    /**
     * The manager owns every container of this runner; stop shuts it down.
     */
    public final ContainerManager cm;
    /**
     * The container "default", whose module collect and enqueue work on.
     */
    public final Container container;

    /**
     * @return the run tests' environment: empty configuration, test typecheck environment, leader, no intermediate dequeue
     */
    public static RuntimeEnv testEnv() throws StreamBaseException {
        // The empty configuration is serialized and parsed again, giving the environment its own
        // SBDConf.
        RuntimeEnv env = new RuntimeEnv(new SBDConf(SBDConf.EMPTY_CONF.serialize()), TypecheckEnv.createTestTypecheckEnv());
        // Intermediate stream dequeue is off here and again in the parse context of the building
        // constructor.
        env.setIntermediateStreamDequeueEnabled(false);
        env.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
        return env;
    }

    public AppRunner(RuntimeEnv env, EventFlowApplicationBuilder efb) throws StreamBaseException {
        // Takes the module resolver and main module name from the builder and runs without
        // debugging.
        this(env, efb.getModuleResolver(), efb.getMainModuleName());
    }

    /** Runs the module main found by the resolver (e.g. StreamSQL text in a MemoryModuleResolver). */
    public AppRunner(RuntimeEnv env, ModuleResolver resolver, String main) throws StreamBaseException {
        this(env, resolver, main, false);
    }

    /**
     * @return the runner of the StreamSQL text (module test.ssql) in the test environment
     */
    public static AppRunner ssql(String text) throws StreamBaseException {
        return ssql(testEnv(), text);
    }

    /**
     * @return the runner of the StreamSQL text (module test.ssql) in the environment
     */
    public static AppRunner ssql(RuntimeEnv env, String text) throws StreamBaseException {
        return new AppRunner(env, new MemoryModuleResolver("test.ssql", text), "test.ssql");
    }

    /** As above; with appDebugging the application is generated for the event flow debugger. */
    public AppRunner(RuntimeEnv env, ModuleResolver resolver, String main, boolean appDebugging) throws StreamBaseException {
        cm = new ContainerManager(env, null);
        // The parse context uses the same resolver, typecheck environment and configuration file
        // as the runtime environment.
        AppParseContext pc = new AppParseContext(resolver, env.getTypecheckEnv(), env.getConfFile());
        pc.setIntermediateStreamDequeueEnabled(false);
        if (appDebugging) {
            pc.setAppDebuggingEnabled(true);
        }
        // The main module is found through the resolver and parsed into an App; no progress is
        // reported.
        App a = App.create(resolver.findModule(main), pc,
                new ModuleParseContext(new Params(), new Params(), 6), new NullProgressMonitor());
        SBARGenerator gen = new SBARGenerator(env, resolver, new Params(), new Params(), 1);
        // The generated class name is derived from the container name "default" and the parsed
        // application.
        AppGenResults results = gen.generate(a, SBARGenerator.createClassName("default", a), 16);
        // The generated results are packaged as an SBAR for the container "default".
        SBARGenerator.SBAR sbar = gen.create("default", results, null, ProgressMonitorWithWarnings.nullMonitor());
        container = cm.addContainer(new SBARContainerDescriptor("default", sbar, Location.NOWHERE, "<test>"),
                null, null, ProgressMonitorWithWarnings.nullMonitor());
        // Every container the manager holds is started, not only the one just added.
        for (Container c : cm.containers()) {
            c.start();
        }
    }

    /** Runs a compiled application (e.g. an archive that sbargen wrote) as the container "default". */
    public AppRunner(RuntimeEnv env, SBARGenerator.SBAR sbar) throws StreamBaseException {
        // Unlike the building constructor, nothing is parsed or generated; the archive is loaded
        // as it is.
        cm = new ContainerManager(env, null);
        container = cm.addContainer(new SBARContainerDescriptor("default", sbar, Location.NOWHERE, "<test>"),
                null, null, ProgressMonitorWithWarnings.nullMonitor());
        container.start();
    }

    /**
     * @return the list that receives (as tuples) what the stream carries from now on, on any thread
     */
    public List<Tuple> collect(String stream) throws StreamBaseException {
        return collect(stream, CaptureTransformStrategy.FLATTEN);
    }

    /**
     * @return as {@link #collect(String)}, with capture fields shown as the strategy says
     */
    public List<Tuple> collect(String stream, CaptureTransformStrategy strategy) throws StreamBaseException {
        // The list is synchronized because the target can be called on any thread.
        List<Tuple> out = Collections.synchronizedList(new ArrayList<Tuple>());
        com.melnodor.sb.runtime.Module m = container.getModule();
        // The target is added to the stream's connections with the given capture strategy; only
        // tuples that pass after this call reach the list.
        m.getStreamConnections(new Path(stream), strategy).addStreamTarget(
                new StreamTargetImpl(new Path("test", stream)) {
                    @Override
                    public void enqueue(DataClassBase dc) throws EvalException {
                        try {
                            // Each data class is turned into a tuple with the module's capture
                            // manager, and a StreamBaseException is rethrown as EvalException, the
                            // only checked exception enqueue declares.
                            out.add(dc.serializeToSanitizedTuple(CaptureManager.findCaptureManager(m)));
                        } catch (StreamBaseException e) {
                            throw new EvalException(e.getMessage(), e);
                        }
                    }

                    @Override
                    public DataClassBase newDataClass() {
                        return null;
                    }
                });
        return out;
    }

    /** Enqueues a tuple of the given field values on the stream. */
    public void enqueue(String stream, Object... values) throws StreamBaseException {
        // The stream is found in the module's metadata with FLATTEN, and its schema gives the
        // tuple to fill.
        StreamInfo si = container.getModule().getMetaData().getStream(new Path(stream), CaptureTransformStrategy.FLATTEN);
        Tuple t = si.getProps().getSchema().createTuple();
        // Values fill fields by position, the i-th value into field i; with fewer values than
        // fields the remaining fields stay unset.
        for (int i = 0; i < values.length; i++) {
            t.setField(i, values[i]);
        }
        // The enqueuer delivers the tuple; an operator error comes back to the caller as an
        // exception, which the run tests catch as EvalException.
        si.getEnqueuer().enqueue(t);
    }

    /**
     * @return the field values of the tuple
     */
    public static List<Object> values(Tuple t) throws StreamBaseException {
        List<Object> v = new ArrayList<Object>();
        // Values are read in schema order, so they line up with the positional values passed to
        // enqueue.
        for (int i = 0; i < t.getSchema().getFieldCount(); i++) {
            v.add(t.getField(i));
        }
        return v;
    }

    /**
     * @return the field values of each tuple
     */
    public static List<List<Object>> values(List<Tuple> tuples) throws StreamBaseException {
        List<List<Object>> v = new ArrayList<List<Object>>();
        for (Tuple t : tuples) {
            v.add(values(t));
        }
        return v;
    }

    /**
     * Adds table name (k int, btree primary key k), into which stream Write (k int) inserts (its
     * tuples go on to Written), and {@link #readByKey}.
     */
    public static DataConstructIr keyTable(AppIrBuilder b, String name, NoMatchMode noMatch) {
        b.addNamedSchema("Row", s -> s.addField("k", DataType.INT));
        DataConstructIr table = b.addQueryTable(name,
                b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "k")));
        // W inserts each Write tuple into the table at the primary key k taken from input.k and
        // passes all input fields on to Written.
        b.chain(b.addInputStream("Write", s -> s.addField("k", DataType.INT)), b.addQueryOperator("W", table,
                p -> p.withOperation(QueryOperation.WRITE).withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "input.k")
                        .withWriteType(WriteType.INSERT).withTargetList(tl -> tl.withAll().fromInput())),
                b.addOutputStream("Written"));
        // The read side is added on the same table, so Read sees what Write inserted.
        readByKey(b, table, noMatch);
        return table;
    }

    /** Adds stream Read (a int), whose a reads the table's row of key a onto Found (no-match mode: none if null). */
    public static void readByKey(AppIrBuilder b, DataConstructIr table, NoMatchMode noMatch) {
        // R looks up the row whose key k equals a and outputs only the row's fields, from current.
        b.chain(b.addInputStream("Read", s -> s.addField("a", DataType.INT)), b.addQueryOperator("R", table, p -> {
            p.withOperation(QueryOperation.READ).withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "a")
                    .withTargetList(tl -> tl.withAll().fromCurrent());
            // With null the no-match mode is left at whatever the builder sets by default.
            if (noMatch != null) {
                p.withFallbackMode(noMatch);
            }
        }), b.addOutputStream("Found"));
    }

    /** The base of a run test whose runner is stopped after each test. */
    public abstract static class Using {
        /**
         * Set by the subclass when it loads an application; stays null if a test never loads one,
         * and stop then does nothing.
         */
        protected AppRunner runner;

        /**
         * JUnit runs this after every test, failed ones included, so no container outlives its
         * test.
         */
        @After
        public void stop() throws StreamBaseException {
            if (runner != null) {
                runner.stop();
            }
        }

        /**
         * @return the list that receives (as tuples) what the stream carries from now on, on any thread
         */
        protected List<Tuple> collect(String stream) throws StreamBaseException {
            return runner.collect(stream);
        }

        protected void enqueue(String stream, Object... values) throws StreamBaseException {
            runner.enqueue(stream, values);
        }
    }

    /** Stops the containers and shuts the container manager down. */
    public void stop() throws StreamBaseException {
        // Containers are stopped first, then the manager is shut down.
        cm.stopContainers();
        cm.shutdown(true);
    }
}
