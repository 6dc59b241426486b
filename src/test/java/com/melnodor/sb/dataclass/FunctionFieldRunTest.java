/*
 * Runs a three-stream StreamSQL application and checks that function values can travel as tuple
 * fields. One function is created by a select and called by the next select. Another is taken from
 * an output tuple and enqueued back on the input stream.
 */
package com.melnodor.sb.dataclass;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Function;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Function-typed fields on the streams of a running StreamSQL application: one made by a select and
 * called downstream, one arriving on the input stream (serialized into the enqueue buffer and read
 * back from its JSON).
 */
public class FunctionFieldRunTest {

    @Test
    public void functionFieldsAreCalledAndSurviveSerialization() throws Exception {
        // g is a function-typed input field. S adds f, which doubles its argument. Out calls f,
        // calls g only when it is not null, and adds a third function h that adds 100.
        AppRunner runner = AppRunner.ssql(
                "CREATE INPUT STREAM In (a int, g (x int) -> int);\n"
                + "CREATE STREAM S AS SELECT a, g, function (x int) { x * 2 } AS f FROM In;\n"
                + "CREATE OUTPUT STREAM Out AS SELECT f(a) AS r, if isnull(g) then -1 else g(a) AS q, function (x int) { x + 100 } AS h FROM S;\n");
        try {
            // The list is taken before anything is enqueued, so every output tuple lands in it.
            List<Tuple> out = runner.collect("Out");
            // With a = 3 and g null, r is f(3) = 6 and q takes the -1 branch.
            runner.enqueue("In", 3, null);
            assertEquals(Arrays.asList(6, -1), AppRunner.values(out.get(0)).subList(0, 2));
            Function h = out.get(0).getFunction(2);
            // The h from the first output goes in as g, so for a = 5 the values are r = 10 and q =
            // h(5) = 105.
            runner.enqueue("In", 5, h);
            assertEquals(2, out.size());
            assertEquals(Arrays.asList(10, 105), AppRunner.values(out.get(1)).subList(0, 2));
        } finally {
            runner.stop();
        }
    }
}
