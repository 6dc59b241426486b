/*
 * Runs a small StreamSQL application generated for debugging and checks the debugger's server side
 * against the live module. Tuples are enqueued before and after every module instance the debugger
 * steps is switched to call the module intercept, and output must still flow. Conditions and
 * expressions are then evaluated over a hand-built In tuple, and the table filled by the INSERT is
 * read through the table proxies. The runner is stopped in finally, so the container manager shuts
 * down even when an assertion fails.
 */
package com.melnodor.sb.appgen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.eventflowdebug.EventFlowDebugGenerator;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.eventflowdebug.TableDebugProxy;
import com.melnodor.sb.runtime.eventflowdebug.TablesDebugProxy;
import com.melnodor.sb.util.Path;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * An application generated for the event flow debugger runs its streams through the debug frames
 * and the generated interceptor, and the debugger's server side works on the running module:
 * breakpoint conditions over a tuple, the module instances it steps, the tables it shows.
 */
public class EventFlowDebugRunTest {

    @Test
    public void aDebuggedAppRunsAndAnswersTheDebugger() throws Exception {
        // Every In tuple is inserted into T, and only tuples with x > 0 go on to Out; three
        // enqueues therefore give three rows but two outputs.
        String text = "CREATE INPUT STREAM In (x int, s string);\nCREATE OUTPUT STREAM Out;\n"
                + "CREATE MEMORY TABLE T (x int, s string, PRIMARY KEY (x) USING HASH);\n"
                + "INSERT INTO T SELECT x, s FROM In;\n"
                + "SELECT * FROM In WHERE x > 0 INTO Out;\n";
        // The last argument true makes AppRunner generate the application for the event flow
        // debugger.
        AppRunner r = new AppRunner(AppRunner.testEnv(), new MemoryModuleResolver("dbg.ssql", text), "dbg.ssql", true);
        try {
            Module m = r.container.getModule();
            // the generated interceptor holds the module intercept under the name the debugger computes
            Class<?> interceptor = m.getClass().getClassLoader().loadClass(
                    EventFlowDebugGenerator.getCanonicalNameForEventFlowInterceptor(m.getFullyQualifiedTypeName()));
            // getMethod throws NoSuchMethodException unless the interceptor declares this method
            // with two Tuple parameters, which fails the test.
            interceptor.getMethod(EventFlowDebugGenerator.computeModuleInterceptMethodName(m.getFullyQualifiedTypeName()),
                    Tuple.class, Tuple.class);

            // Collecting starts before the first enqueue, because the list only receives tuples
            // sent after it is attached.
            List<Tuple> out = r.collect("Out");
            r.enqueue("In", 1, "a");
            for (Module step : m.getModuleInstancesForDebuggerStep()) {
                // The flag is switched on after the first tuple, so the later tuples travel the
                // intercept path.
                step.shouldCallModuleIntercept = true;
            }
            r.enqueue("In", -1, "b");
            r.enqueue("In", 2, null);
            // The -1 tuple is dropped by x > 0, leaving 1 and 2; the second output is (2, null).
            assertEquals(2, out.size());
            assertEquals(Arrays.asList(2, null), AppRunner.values(out.get(1)));

            // breakpoint conditions and watch expressions over a tuple, in the module and without one
            Tuple t = m.getMetaData().getStream(new Path("In"), CaptureTransformStrategy.FLATTEN).getProps()
                    .getSchema().createTuple();
            // Only x is set, to 3; s stays unset, and the first condition below expects it to be
            // null.
            t.setField("x", 3);
            assertTrue(EventFlowDebugGenerator.evalDynamicBooleanExpr("x > 2 && isnull(s)", t, m));
            assertFalse(EventFlowDebugGenerator.evalDynamicBooleanExpr("s == \"a\"", t, m));
            // Without a module the field has to be named through input., as in the expression
            // further down.
            assertFalse(EventFlowDebugGenerator.evalDynamicBooleanExpr("input.s == \"a\"", t, null));
            assertEquals(4, EventFlowDebugGenerator.evalDynamicExpr("x + 1", t, m));
            // input.x * 2 with x = 3 gives 6.
            assertEquals(6, EventFlowDebugGenerator.evalDynamicExpr("input.x * 2", t, null));
            try {
                // x + 1 is an int, so evaluating it as a boolean condition has to throw.
                EventFlowDebugGenerator.evalDynamicBooleanExpr("x + 1", t, m);
                fail("an int condition");
            } catch (Exception e) {
                // not a boolean
            }

            // the tables view: every table by its full name, its rows read through the proxy
            TablesDebugProxy tables = new TablesDebugProxy(m);
            // The table is listed under its name qualified with the container, default.
            assertArrayEquals(new String[] { "default.T" }, tables.getTableNames());
            TableDebugProxy tp = tables.getTableProxy("default.T");
            // All three enqueued tuples were inserted, including x = -1, since the INSERT has no
            // WHERE; keys 1, -1 and 2 are distinct.
            assertEquals(3, tp.getSize());
            assertEquals(3, tp.getRows().length);
        } finally {
            r.stop();
        }
    }
}
