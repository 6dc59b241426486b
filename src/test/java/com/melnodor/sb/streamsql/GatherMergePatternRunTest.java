/*
 * Runs GATHER, MERGE and PATTERN statements in a running container and compares what reaches Out
 * with the tuples enqueued on A, B and sometimes C. Most tests share the schema text AB and build
 * a fresh runner through run, then read the list returned by collect, which grows as Out emits.
 * Some timed cases hold tuples until a later tuple's field passes a bound. Others rely on a
 * wall-clock timer, so they poll the list and carry a JUnit timeout. The last test only parses and
 * typechecks, and checks the line and column of each error.
 */
package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs StreamSQL GATHER, MERGE and PATTERN statements in a container: tuples in, what the output
 * stream carries out.
 */
public class GatherMergePatternRunTest extends AppRunner.Using {

    private static final String AB = "CREATE INPUT STREAM A (id int, t int);\n"
            + "CREATE INPUT STREAM B (id int, t int);\nCREATE OUTPUT STREAM Out;\n";

    /**
     * Assigns the inherited runner, so a second call in the same test replaces the application the
     * first call started.
     */
    private List<Tuple> run(String statement) throws StreamBaseException {
        runner = AppRunner.ssql(AB + statement);
        return collect("Out");
    }

    private static List<Object> row(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    public void gatherEmitsOneTupleOfEachStreamWithTheSameKey() throws Exception {
        // USING id pairs tuples of A and B by key. A 1, A 2 and a second A 1 are all held until a
        // B of the same key arrives.
        List<Tuple> out = run("GATHER FROM A, B SELECT A.id AS id, A.t AS a, B.t AS b USING id INTO Out;\n");
        enqueue("A", 1, 10);
        enqueue("A", 2, 20);
        enqueue("A", 1, 11);
        assertEquals(0, out.size());
        // B 2 pairs at once with A 2 (20). The first B 1 (12) takes the older A 1 (10) and the
        // second B 1 (13) takes A 1 (11). B 3 has no A, so nothing is emitted for it.
        enqueue("B", 2, 21);
        enqueue("B", 1, 12);
        enqueue("B", 1, 13);
        enqueue("B", 3, 30);
        // a second A of key 1 waits for a second B of key 1
        assertEquals(Arrays.asList(row(2, 20, 21), row(1, 10, 12), row(1, 11, 13)), AppRunner.values(out));
    }

    @Test
    public void gatherTimeoutEndsAGatheringOnceATupleIsPastItsTime() throws Exception {
        List<Tuple> out = run("GATHER TIMEOUT 10 ON t FROM A, B SELECT A.id AS a, B.id AS b USING id INTO Out;\n");
        enqueue("A", 1, 0);
        enqueue("B", 2, 10);
        // 10 is within the timeout of A's 0: nothing ends yet
        assertEquals(0, out.size());
        enqueue("B", 3, 11);
        enqueue("B", 1, 11);
        // 11 ended 1's gathering (B's 1 starts another), 20 ends 2's, 21 ends 3's and the new 1's
        enqueue("A", 4, 20);
        enqueue("A", 5, 22);
        // A gathering that ends by timeout still emits, with null for the stream that never
        // arrived. The rows come out in the order the gatherings ended.
        assertEquals(Arrays.asList(row(1, null), row(null, 2), row(null, 3), row(null, 1)), AppRunner.values(out));
    }

    @Test(timeout = 20000)
    public void gatherTimeoutOnATimestampEmitsALoneTupleOnItsTimer() throws Exception {
        // Here t is a timestamp and TIMEOUT 0.3 is checked against elapsed milliseconds. The final
        // assertion requires at least 300 ms.
        runner = AppRunner.ssql("CREATE INPUT STREAM A (id int, t timestamp);\n"
                + "CREATE INPUT STREAM B (id int, t timestamp);\nCREATE OUTPUT STREAM Out;\n"
                + "GATHER TIMEOUT 0.3 ON t FROM A, B SELECT A.id AS a, B.id AS b USING id INTO Out;\n");
        List<Tuple> out = collect("Out");
        long now = System.currentTimeMillis();
        enqueue("A", 7, Timestamp.msecs(Timestamp.TIMESTAMP, now));
        enqueue("A", 8, Timestamp.msecs(Timestamp.TIMESTAMP, now + 100));
        // A 8 and B 8 arrive 100 ms apart and pair at once. A 7 has no partner and stays held.
        enqueue("B", 8, Timestamp.msecs(Timestamp.TIMESTAMP, now + 200));
        assertEquals(Arrays.asList(row(8, 8)), AppRunner.values(out));
        // No later tuple arrives to end A 7's gathering, so only a timer can emit it. The test's
        // 20000 ms timeout bounds this wait.
        while (out.size() < 2) {
            Thread.sleep(20);
        }
        assertEquals(row(7, null), AppRunner.values(out).get(1));
        long late = System.currentTimeMillis() - now;
        assertEquals("emitted after " + late + " ms", true, late >= 300);
    }

    @Test
    public void mergePassesTuplesInTheOrderOfTheFieldPerGroup() throws Exception {
        // MERGE emits the smallest t only once each stream has a tuple waiting. A's 1 and 3 are
        // held until B's 2 arrives.
        List<Tuple> out = run("MERGE A, B USING t INTO Out;\n");
        enqueue("A", 1, 1);
        enqueue("A", 2, 3);
        assertEquals(0, out.size());
        // B (3, 2) releases A's t 1 and its own 2. B (4, 5) then releases A's 3, and A (5, 4) goes
        // out before B's 5. A null t is not held: (6, null) comes out while B's 5 still waits.
        enqueue("B", 3, 2);
        enqueue("B", 4, 5);
        enqueue("A", 5, 4);
        enqueue("A", 6, null);
        assertEquals(Arrays.asList(row(1, 1), row(3, 2), row(2, 3), row(5, 4), row(6, null)), AppRunner.values(out));

        // With GROUP BY id, each id merges separately. Id 1 emits A's 5 once B's 6 arrives, and id
        // 2 emits A's 0 when it arrives after B's 1. The larger t of each group stays held.
        out = run("MERGE A, B USING t GROUP BY id INTO Out;\n");
        enqueue("A", 1, 5);
        enqueue("B", 2, 1);
        enqueue("B", 1, 6);
        enqueue("A", 2, 0);
        assertEquals(Arrays.asList(row(1, 5), row(2, 0)), AppRunner.values(out));
    }

    @Test
    public void patternThenMatchesALaterTupleWithinTheBound() throws Exception {
        List<Tuple> out = run("SELECT A.id AS a, B.id AS b FROM PATTERN A THEN B WITHIN 10 ON t INTO Out;\n");
        enqueue("B", 1, 0);
        enqueue("A", 2, 0);
        enqueue("A", 3, 5);
        enqueue("B", 4, 10);
        enqueue("B", 5, 15);
        enqueue("B", 6, 16);
        // B 1 came before every A; 10 is within 10 of both As, 15 of A 3 only, 16 of none
        assertEquals(Arrays.asList(row(2, 4), row(3, 4), row(3, 5)), AppRunner.values(out));
    }

    @Test
    public void patternAndOrAndWhere() throws Exception {
        // AND matches in either order. B 5 at 0 with A 1 at 3 passes WHERE 1 < 5, while A 9 at 4
        // fails 9 < 5.
        List<Tuple> out = run("SELECT A.id AS a, B.id AS b FROM PATTERN A AND B WITHIN 10 ON t WHERE A.id < B.id INTO Out;\n");
        enqueue("B", 5, 0);
        enqueue("A", 1, 3);
        enqueue("A", 9, 4);
        assertEquals(Arrays.asList(row(1, 5)), AppRunner.values(out));

        // Under OR each tuple matches alone, and the other stream's field is null.
        out = run("SELECT A.id AS a, B.id AS b FROM PATTERN A OR B WITHIN 10 ON t INTO Out;\n");
        enqueue("B", 5, 0);
        enqueue("A", 1, 3);
        assertEquals(Arrays.asList(row(null, 5), row(1, null)), AppRunner.values(out));
    }

    @Test
    public void patternNotMatchesWhenNoTupleOfTheNegatedStreamCame() throws Exception {
        // an A with no B after it within 10: known once the time is past A's plus 10
        List<Tuple> out = run("SELECT A.id AS a FROM PATTERN A THEN NOT B WITHIN 10 ON t INTO Out;\n");
        // A 1 is cancelled by B at 5. A 3 is cancelled by B at 30, exactly 10 later. A 5 at 41
        // waits until a tuple's t passes 51, and B 6 at 52 is both that tuple and too late to
        // cancel.
        enqueue("A", 1, 0);
        enqueue("B", 2, 5);
        enqueue("A", 3, 20);
        enqueue("B", 4, 30);
        enqueue("A", 5, 41);
        assertEquals(0, out.size());
        enqueue("B", 6, 52);
        assertEquals(Arrays.asList(row(5)), AppRunner.values(out));

        // NOT between two streams: no B between the A and the C
        runner.stop();
        runner = AppRunner.ssql(AB + "CREATE INPUT STREAM C (id int, t int);\n"
                + "SELECT A.id AS a, C.id AS c FROM PATTERN A THEN NOT B THEN C WITHIN 10 ON t INTO Out;\n");
        out = collect("Out");
        // B 2 falls between A 1 and C 3, so that pair fails. A 4 then C 5 has no B between them
        // and matches.
        enqueue("A", 1, 0);
        enqueue("B", 2, 1);
        enqueue("C", 3, 2);
        enqueue("A", 4, 3);
        enqueue("C", 5, 4);
        assertEquals(Arrays.asList(row(4, 5)), AppRunner.values(out));
    }

    @Test(timeout = 20000)
    public void patternWithinATimeOnArrivalEndsItsAbsencesOnATimer() throws Exception {
        // Without ON, the bound is on arrival time, so t is null. B 2 cancels A 1, and A 3 can
        // only be emitted by a timer at least 1000 ms after it arrived.
        List<Tuple> out = run("SELECT A.id AS a FROM PATTERN A THEN NOT B WITHIN 1 seconds INTO Out;\n");
        long start = System.currentTimeMillis();
        enqueue("A", 1, null);
        enqueue("B", 2, null);
        enqueue("A", 3, null);
        while (out.size() < 1) {
            Thread.sleep(20);
        }
        long late = System.currentTimeMillis() - start;
        assertEquals("emitted after " + late + " ms", true, late >= 1000);
        // Waits a little longer to show the cancelled A 1 is never emitted late.
        Thread.sleep(100);
        assertEquals(Arrays.asList(row(3)), AppRunner.values(out));
    }

    @Test
    public void mistakesFailToTypecheckAtTheirPlace() throws Exception {
        SSQLApplication app = SSQLApplication.create(AB
                + "CREATE INPUT STREAM S (id int, t string);\n"
                + "MERGE A, S USING t INTO Out;\n"
                + "GATHER FROM A, S USING t INTO Out;\n"
                + "GATHER TIMEOUT 5 ON t FROM A, S SELECT A.id AS id USING id INTO Out;\n"
                + "SELECT A.id AS a FROM PATTERN A THEN A AS a2 WITHIN 10 ON t INTO Out;\n"
                + "SELECT A.id AS a FROM PATTERN A OR NOT B WITHIN 10 ON t INTO Out;\n"
                + "SELECT A.id AS a FROM PATTERN A THEN B WITHIN 10 weeks INTO Out;\n",
                "test.ssql", new AppParseContext(new EmptyModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), null);
        List<String> errors = new ArrayList<String>();
        for (StreamBaseException e : app.getErrors().errors()) {
            errors.add(e.getLocation().getLineNumber() + ":" + e.getLocation().getColumnNumber() + " " + e.getMessage());
        }
        assertEquals(Arrays.asList("5:1 The streams of a merge must have the same fields; S differs",
                "6:24 Field t is of type int in stream A but of type string in stream S",
                "7:21 Field t of stream S is of type string, not a number or timestamp",
                "8:38 Stream A is in the pattern more than once",
                "9:31 NOT needs a pattern matching tuples beside it under THEN or AND: (A OR NOT B)",
                "10:50 Unknown unit weeks: milliseconds, seconds, minutes, hours or days"), errors);
    }
}
