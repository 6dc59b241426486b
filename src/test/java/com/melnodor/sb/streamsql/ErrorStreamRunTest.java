/*
 * Runs StreamSQL modules where n / d fails when d is 0, and checks where the error goes. collect
 * gathers a stream's output into a list, and enqueue sends a tuple, both through the runner from
 * AppRunner.Using; the first module is stopped before the second is assigned to runner.
 */
package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs StreamSQL error streams in a container: the errors of an operator reach its error input
 * stream, and those no operator handles leave on the error output stream.
 */
public class ErrorStreamRunTest extends AppRunner.Using {

    /**
     * The shared prefix: input Div and output Q, to which each module adds its own statements.
     */
    private static final String DIV = "CREATE INPUT STREAM Div (n int, d int);\nCREATE OUTPUT STREAM Q;\n";

    @Test
    public void anErrorIsDeliveredOnceToTheErrorStreamThatTakesIt() throws Exception {
        runner = AppRunner.ssql(DIV + "CREATE ERROR INPUT STREAM Ein;\nCREATE OUTPUT STREAM Seen;\n"
                + "SELECT n, n / d AS q FROM Div INTO Q ERROR INTO Ein;\n"
                + "SELECT description AS what, originalTuple AS ot FROM Ein INTO Seen;\n");
        List<Tuple> seen = collect("Seen");
        // (7, 0) divides by zero and (8, 2) succeeds, so Seen gets exactly one error.
        enqueue("Div", 7, 0);
        enqueue("Div", 8, 2);
        assertEquals(1, seen.size());
        assertEquals("Division by zero", seen.get(0).getField(0));
        runner.stop();

        // an error output stream that no ERROR INTO names takes the module's unhandled errors
        runner = AppRunner.ssql(DIV + "CREATE ERROR OUTPUT STREAM Errs;\nSELECT n, n / d AS q FROM Div INTO Q;\n");
        List<Tuple> errs = collect("Errs");
        List<Tuple> q = collect("Q");
        enqueue("Div", 7, 0);
        enqueue("Div", 8, 2);
        assertEquals(1, errs.size());
        // The error tuple starts with the description and then the original tuple as JSON; q for 8
        // / 2 comes out as the double 4.0.
        assertEquals(Arrays.<Object>asList("Division by zero", "{\"n\":7,\"d\":0}"),
                AppRunner.values(errs.get(0)).subList(0, 2));
        assertEquals(Arrays.<Object>asList(8, 4.0), AppRunner.values(q.get(0)));
    }
}
