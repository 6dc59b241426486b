/*
 * Builds applications in which a SELECT joins queries on Q to a materialized window W over In,
 * then checks which rows each key finds. The load helpers start a fresh runner with a given window
 * clause and an optional storage keyword. The find helper clears the output, enqueues the keys in
 * turn and returns the k and v of every row found.
 */
package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Materialized windows read by a SELECT joining a stream to them: a row is found while its tuple
 * is in the window, and not after it left.
 */
public class MaterializedWindowRunTest extends AppRunner.Using {

    private List<Tuple> load(String window) throws Exception {
        return load("", window);
    }

    /**
     * The storage text goes right before MATERIALIZED, so it must end in a space, as in
     * "transactional ", or be empty.
     */
    private List<Tuple> load(String storage, String window) throws Exception {
        runner = AppRunner.ssql("CREATE INPUT STREAM In (k int, v string);\nCREATE INPUT STREAM Q (k int);\n"
                + "CREATE OUTPUT STREAM Out;\nCREATE " + storage + "MATERIALIZED WINDOW W AS In " + window + ";\n"
                + "SELECT Q.k AS k, W.v AS v FROM Q, W WHERE Q.k = W.k INTO Out;\n");
        return collect("Out");
    }

    /**
     * @return the k and v of the rows found for the keys, enqueued on Q in turn
     */
    private List<List<Object>> find(List<Tuple> out, int... keys) throws Exception {
        // Clears out so the result holds only the rows found for these keys, not earlier ones.
        out.clear();
        for (int k : keys) {
            enqueue("Q", k);
        }
        return AppRunner.values(out);
    }

    @Test
    public void rowsOfTheLastThreeTuples() throws Exception {
        List<Tuple> out = load("[SIZE 3 ADVANCE 1 TUPLES]");
        enqueue("In", 1, "a");
        enqueue("In", 2, "b");
        enqueue("In", 1, "c");
        // Key 1 finds both of its rows, a before c, and then key 2 finds b.
        assertEquals(Arrays.asList(Arrays.<Object>asList(1, "a"), Arrays.<Object>asList(1, "c"),
                Arrays.<Object>asList(2, "b")), find(out, 1, 2));
        enqueue("In", 3, "d");
        // a has left
        assertEquals(Arrays.asList(Arrays.<Object>asList(1, "c"), Arrays.<Object>asList(3, "d")), find(out, 1, 3));
        enqueue("In", 4, "e");
        enqueue("In", 5, "f");
        // After e and f the window holds d, e and f only. Keys 1 and 2 find nothing, key 3 finds d
        // and key 5 finds f.
        assertEquals(Arrays.asList(Arrays.<Object>asList(3, "d"), Arrays.<Object>asList(5, "f")), find(out, 1, 2, 3, 5));
    }

    @Test
    public void rowsOfTheWindowHoldingTheNewestTuple() throws Exception {
        List<Tuple> out = load("[SIZE 3 ADVANCE 3 TUPLES]");
        enqueue("In", 1, "a");
        enqueue("In", 2, "b");
        enqueue("In", 3, "c");
        assertEquals(3, find(out, 1, 2, 3).size());
        // the fourth tuple opens the next window, which the first three are not in
        enqueue("In", 4, "d");
        assertEquals(Arrays.asList(Arrays.<Object>asList(4, "d")), find(out, 1, 2, 3, 4));
    }

    @Test
    public void aTransactionalWindowStartsEmpty() throws Exception {
        List<Tuple> out = load("transactional ", "[SIZE 3 ADVANCE 1 TUPLES]");
        enqueue("In", 1, "a");
        assertEquals(1, find(out, 1).size());
        // The second load builds a new application with the same window, and it finds no row for
        // key 1.
        runner.stop();
        // the rows are kept by the node, not by the application
        out = load("transactional ", "[SIZE 3 ADVANCE 1 TUPLES]");
        assertEquals(0, find(out, 1).size());
    }

    @Test
    public void onlyWindowsOfTuplesAreKept() throws Exception {
        try {
            // A TIME window is rejected when the application is built, before any tuple, so load
            // itself throws SSQLException.
            load("[SIZE 1 ADVANCE 1 TIME]");
            fail();
        } catch (SSQLException e) {
            assertEquals("Materialized window W needs a window of a number of tuples", e.getMessage());
        }
    }
}
