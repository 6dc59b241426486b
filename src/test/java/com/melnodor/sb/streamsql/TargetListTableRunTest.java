/*
 * Builds StreamSQL applications from text with AppRunner and checks what their output streams
 * emit. Each test asks for the list of every output stream before it enqueues anything, then sends
 * tuples and compares the gathered values. rows() puts the output stream's flattened field names
 * in front of each tuple's values, so field naming and values are checked in one comparison. The
 * shared TABLE text gives a stream W and a table Q that is filled only from QIn; tuples must reach
 * QIn before W for the joins to find rows.
 */
package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Target lists and table statements run: star forms over a stream and a table or a window join,
 * the table's metadata in a SELECT and a DELETE, REPLACE in a target list, UPDATE of the rows a
 * condition other than the primary key finds, and ORDER BY a qualified field.
 */
public class TargetListTableRunTest extends AppRunner.Using {

    /**
     * Q is keyed by k and gets its rows only through the INSERT from QIn, while W carries the
     * tuples that join against Q on Q.k == W.wk.
     */
    private static final String TABLE = "CREATE INPUT STREAM W (wk int, wx string);\n"
            + "CREATE INPUT STREAM QIn (k int, v string);\n"
            + "CREATE MEMORY TABLE Q (k int, v string, PRIMARY KEY (k));\n"
            + "INSERT INTO Q SELECT k, v FROM QIn;\n";

    /** The field names of the stream and the values of each tuple it carried. */
    private List<List<Object>> rows(String stream, List<Tuple> tuples) throws Exception {
        // Names come from the output stream's schema with nested tuples flattened, so the same
        // list heads every row of that stream.
        String[] names = runner.container.getModule().getMetaData()
                .getStream(new Path(stream), CaptureTransformStrategy.FLATTEN).getProps().getSchema().getFieldNames();
        List<List<Object>> ret = new ArrayList<List<Object>>();
        for (Tuple t : tuples) {
            // Each row starts with a fresh copy of the names and then the tuple's values; for O1
            // that gives [wk, wx, 2, z].
            List<Object> row = new ArrayList<Object>(Arrays.asList(names));
            row.addAll(AppRunner.values(t));
            ret.add(row);
        }
        return ret;
    }

    @Test
    public void starForms() throws Exception {
        // Cases in order: bare star over a stream and table join, each side's star, both stars, a
        // prefix and a suffix pattern on a star, a star beside a renamed field over a window join,
        // and a pattern on a nested tuple field.
        String[] selects = { "SELECT * FROM W, Q WHERE Q.k == W.wk", "SELECT W.* FROM W, Q WHERE Q.k == W.wk",
            "SELECT Q.* FROM W, Q WHERE Q.k == W.wk", "SELECT W.*, Q.* FROM W, Q WHERE Q.k == W.wk",
            "SELECT W.* AS p_* FROM W", "SELECT * AS *_s FROM W",
            "SELECT l.*, r.y AS ry FROM L AS l [SIZE 2 TUPLES], R AS r [SIZE 2 TUPLES] WHERE l.x == r.x", "SELECT t AS p_* FROM N" };
        StringBuilder text = new StringBuilder(TABLE + "CREATE INPUT STREAM L (x int, a string);\n"
                + "CREATE INPUT STREAM R (x int, y string);\nCREATE INPUT STREAM N (t (a int, b string), c int);\n");
        for (int i = 0; i < selects.length; ++i) {
            // Statement i writes into O i, so outs.get(i) below pairs with selects[i].
            text.append("CREATE OUTPUT STREAM O").append(i).append(";\n").append(selects[i]).append(" INTO O")
                    .append(i).append(";\n");
        }
        runner = AppRunner.ssql(text.toString());
        List<List<Tuple>> outs = new ArrayList<List<Tuple>>();
        for (int i = 0; i < selects.length; ++i) {
            outs.add(collect("O" + i));
        }
        // QIn goes first so that Q holds key 2 when W arrives; W(1, y) finds no row and adds
        // nothing to the joined outputs.
        enqueue("QIn", 2, "b");
        enqueue("W", 1, "y");
        enqueue("W", 2, "z");
        enqueue("L", 7, "la");
        enqueue("R", 7, "ry");
        // For this join a bare star and W.*, Q.* give the same row: W's fields first, then Q's.
        List<Object> wq = Arrays.<Object>asList("wk", "wx", "k", "v", 2, "z", 2, "b");
        assertEquals(Arrays.asList(wq), rows("O0", outs.get(0)));
        assertEquals(Arrays.asList(Arrays.<Object>asList("wk", "wx", 2, "z")), rows("O1", outs.get(1)));
        assertEquals(Arrays.asList(Arrays.<Object>asList("k", "v", 2, "b")), rows("O2", outs.get(2)));
        assertEquals(Arrays.asList(wq), rows("O3", outs.get(3)));
        // O4 and O5 have no join, so both W tuples come out; get(1) is the second one, W(2, z),
        // whose fields are renamed p_wk and p_wx.
        assertEquals(Arrays.<Object>asList("p_wk", "p_wx", 2, "z"), rows("O4", outs.get(4)).get(1));
        assertEquals(Arrays.<Object>asList("wk_s", "wx_s", 2, "z"), rows("O5", outs.get(5)).get(1));
        // Only L(7, la) and R(7, ry) share x = 7; l.* gives x and a, then r.y follows under the
        // name ry.
        assertEquals(Arrays.asList(Arrays.<Object>asList("x", "a", "ry", 7, "la", "ry")), rows("O6", outs.get(6)));
        // Nothing is sent to N, so only the schema is checked: t AS p_* spreads the fields a and b
        // of tuple t as p_a and p_b, and c is not selected.
        assertEquals(Arrays.asList("p_a", "p_b"), Arrays.asList(runner.container.getModule().getMetaData()
                .getStream(new Path("O7"), CaptureTransformStrategy.FLATTEN).getProps().getSchema().getFieldNames()));
    }

    @Test
    public void tableMetadata() throws Exception {
        runner = AppRunner.ssql(TABLE + "CREATE OUTPUT STREAM Out;\nCREATE OUTPUT STREAM Del;\n"
                + "CREATE INPUT STREAM D (dk int);\nCREATE INPUT STREAM Ask (x int);\nCREATE OUTPUT STREAM Rows;\n"
                + "SELECT W.wk AS wk, Q.v AS v, metadata.rowNumber AS rn, metadata.tableModificationCount AS tmc, "
                + "metadata.rowModificationCount AS rmc FROM W, Q WHERE Q.k == W.wk INTO Out;\n"
                + "DELETE FROM Q USING D WHERE k == D.dk AND metadata.tableModificationCount >= 0 "
                + "RETURNING Q.k AS k INTO Del;\n"
                + "SELECT k FROM Ask, Q INTO Rows;\n");
        List<Tuple> out = collect("Out");
        List<Tuple> del = collect("Del");
        List<Tuple> rows = collect("Rows");
        // Two rows go into Q before any W tuple, so each W tuple below finds exactly one row.
        enqueue("QIn", 1, "a");
        enqueue("QIn", 2, "b");
        enqueue("W", 2, "z");
        enqueue("W", 1, "z");
        // W(2, z) meets row 2, then W(1, z) meets row 1; both give rowNumber 1 and
        // tableModificationCount 2, while rowModificationCount is 2 for key 2 and 1 for key 1. The
        // counts come back as longs.
        assertEquals(Arrays.asList(Arrays.<Object>asList(2, "b", 1L, 2L, 2L), Arrays.<Object>asList(1, "a", 1L, 2L, 1L)),
                AppRunner.values(out));
        // D(2) removes key 2, and the metadata condition holds because the count seen above is 2;
        // Ask(0) then reads what is left, which is only key 1.
        enqueue("D", 2);
        enqueue("Ask", 0);
        assertEquals(Arrays.asList(Arrays.<Object>asList(2)), AppRunner.values(del));
        assertEquals(Arrays.asList(Arrays.<Object>asList(1)), AppRunner.values(rows));
    }

    @Test
    public void replaceUpdateAndQualifiedOrder() throws Exception {
        // decls is kept apart so that the failing build below reuses it; its five lines fix the
        // line on which that error is reported.
        String decls = "CREATE INPUT STREAM In (a int, b int);\n"
                + "CREATE INPUT STREAM TIn (k int, g int, v string);\n"
                + "CREATE MEMORY TABLE T (k int, g int, v string, PRIMARY KEY (k));\n"
                + "INSERT INTO T SELECT k, g, v FROM TIn;\nCREATE INPUT STREAM Ask (x int);\n";
        runner = AppRunner.ssql(decls + "CREATE OUTPUT STREAM R1;\nCREATE OUTPUT STREAM R2;\nCREATE OUTPUT STREAM R3;\n"
                + "SELECT *, REPLACE a * 2 AS a FROM In INTO R1;\nSELECT *, REPLACE b AS a FROM In INTO R2;\n"
                + "SELECT *, REPLACE (a * 3) AS a FROM In INTO R3;\n"
                + "CREATE INPUT STREAM Upd (ug int);\nUPDATE T USING Upd SET v = v + '!' WHERE g == Upd.ug;\n"
                + "CREATE OUTPUT STREAM A1;\nCREATE OUTPUT STREAM A2;\n"
                + "SELECT k, v FROM Ask, T ORDER BY T.v DESC INTO A1;\n"
                + "SELECT k FROM Ask, T AS t ORDER BY t.v INTO A2;\n");
        List<Tuple> r1 = collect("R1");
        List<Tuple> r2 = collect("R2");
        List<Tuple> r3 = collect("R3");
        List<Tuple> a1 = collect("A1");
        List<Tuple> a2 = collect("A2");
        // With a = 5 and b = 7, R1 replaces a by 10, R2 by b's 7 and R3 by the parenthesised 15;
        // in each case a keeps its place before b.
        enqueue("In", 5, 7);
        assertEquals(Arrays.<Object>asList("a", "b", 10, 7), rows("R1", r1).get(0));
        assertEquals(Arrays.<Object>asList("a", "b", 7, 7), rows("R2", r2).get(0));
        assertEquals(Arrays.<Object>asList("a", "b", 15, 7), rows("R3", r3).get(0));

        enqueue("TIn", 1, 1, "b");
        enqueue("TIn", 2, 1, "c");
        enqueue("TIn", 3, 2, "a");
        // Upd(1) matches on g == 1, a field outside the primary key, so rows 1 and 2 both get '!'
        // (b!, c!), while row 3 with g = 2 keeps a.
        enqueue("Upd", 1);
        enqueue("Ask", 0);
        // Descending by T.v, c! > b! > a, which gives keys 2, 1, 3.
        assertEquals(Arrays.asList(Arrays.<Object>asList(2, "c!"), Arrays.<Object>asList(1, "b!"),
                Arrays.<Object>asList(3, "a")), AppRunner.values(a1));
        // Ascending by the alias t.v gives a, b!, c!, which is keys 3, 1, 2.
        assertEquals(Arrays.asList(Arrays.<Object>asList(3), Arrays.<Object>asList(1), Arrays.<Object>asList(2)),
                AppRunner.values(a2));
        runner.stop();
        // The field is cleared so that, when the next build throws and assigns nothing, it does
        // not still hold the stopped runner.
        runner = null;

        try {
            runner = AppRunner.ssql(decls + "CREATE OUTPUT STREAM A3;\nSELECT k FROM Ask, T ORDER BY zz INTO A3;\n");
            fail();
        } catch (SSQLException e) {
            assertEquals("ORDER BY zz: table T has no such field", e.getMessage());
            assertEquals(7, e.getLocation().getLineNumber());
        }
    }
}
