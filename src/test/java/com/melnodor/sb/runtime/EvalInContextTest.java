/*
 * Builds an application with a Java passthrough operator, takes that operator's caretaker from the
 * running module, and evaluates expressions against a tuple built from the input stream's
 * flattened schema. It checks results returned as strings, a field left unset reading as null, a
 * constant expression working without a tuple, and a field reference failing when no tuple is
 * given. The runner is stopped in a finally block.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.builder.operator.SimplePassthroughOperator;
import com.melnodor.sb.util.Path;

import org.junit.Test;

/**
 * A running Java operator's caretaker evaluates an expression over a tuple: the tuple's fields
 * are in scope, a null tuple gives none.
 */
public class EvalInContextTest {

    @Test
    public void anExpressionSeesTheTuplesFields() throws Exception {
        AppRunner r = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.makeWithModule("test.App", b -> {
            BoxIr in = b.addInputStream("In", s -> s.addField("x", DataType.INT).addField("s", DataType.STRING)
                    .addField("y", DataType.DOUBLE));
            b.chain(in, b.addJavaOperator("J", SimplePassthroughOperator.make()), b.addOutputStream("Out"));
        }));
        try {
            Module m = r.container.getModule();
            // The caretaker is found by the operator's name "J" given when the application was
            // built.
            OperatorCaretakerImpl j = m.getOperator("J");
            // The tuple is created from In's flattened schema, so it has fields x, s and y.
            Tuple t = m.getMetaData().getStream(new Path("In"), CaptureTransformStrategy.FLATTEN).getProps()
                    .getSchema().createTuple();
            t.setField("x", 1);
            t.setField("s", "a");
            // Results come back as strings: with x = 1, "x + 1" gives "2".
            assertEquals("2", j.eval("x + 1", t));
            // y is never set, so isnull(y) is true, and with s = "a" the whole expression is
            // "true".
            assertEquals("true", j.eval("s == \"a\" && isnull(y)", t));
            assertEquals("3", j.eval("1 + 2", null));
            try {
                // Without a tuple no field is in scope, so referring to x must throw.
                j.eval("x + 1", null);
                fail("x is in scope without a tuple");
            } catch (StreamBaseException e) {
                // no field without a tuple
            }
        } finally {
            r.stop();
        }
    }
}
