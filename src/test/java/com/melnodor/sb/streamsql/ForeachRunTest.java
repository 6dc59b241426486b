/*
 * Checks that SELECT FOREACH emits one tuple per list element, each carrying the input's a beside
 * the element e, and that a WHERE on e filters single elements rather than whole inputs.
 */
package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;

import java.util.List;

import org.junit.Test;

/**
 * SELECT FOREACH: a tuple out for each element of the list, with and without a WHERE on the element.
 */
public class ForeachRunTest extends AppRunner.Using {

    @Test
    public void aTupleForEachElementThatMeetsTheWhere() throws Exception {
        runner = AppRunner.ssql("CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM FE;\nCREATE OUTPUT STREAM FW;\n"
                + "SELECT FOREACH [a, a + 1, a + 2] AS e a, e FROM In INTO FE;\n"
                + "SELECT FOREACH [a, a + 1, a + 2] AS e a, e FROM In WHERE e > a INTO FW;\n");
        List<Tuple> all = collect("FE");
        List<Tuple> where = collect("FW");
        enqueue("In", 1);
        enqueue("In", 5);
        // For a = 1 the list is [1, 2, 3] and for a = 5 it is [5, 6, 7]. WHERE e > a drops only
        // the first element of each, so FW gets two tuples per input.
        assertEquals("[[1, 1], [1, 2], [1, 3], [5, 5], [5, 6], [5, 7]]", AppRunner.values(all).toString());
        assertEquals("[[1, 2], [1, 3], [5, 6], [5, 7]]", AppRunner.values(where).toString());
    }
}
