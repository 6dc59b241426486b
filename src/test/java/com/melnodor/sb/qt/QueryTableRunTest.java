/*
 * Every test builds an application around in-memory tables, fills them through an insert stream,
 * then sends query tuples and compares what each output stream collected; most applications are
 * StreamSQL, the last two EventFlow. TABLE is the shared StreamSQL prefix: stream Put inserts (k,
 * g, n) rows into T, which has a btree on k and a hash on g, and tests append their own streams
 * and statements to it. put sends rows as flat triples, take reads a collected list and clears it
 * so that each assertion sees only what came after the previous take, and rows builds the expected
 * values. The expectations rely on each enqueue being processed before the next line runs.
 */
package com.melnodor.sb.qt;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.OrderByDirection;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs StreamSQL applications that read, write and delete the rows of in-memory query tables:
 * reads by a btree or hash key and by ranges of an ordered key, deletes, and the write modes.
 */
public class QueryTableRunTest extends AppRunner.Using {
    /** k, g (hash index), n; 10 / n fails for a row with n = 0, so a read that touches it fails. */
    private static final String TABLE = "CREATE INPUT STREAM Put (k int, g string, n int);\n"
            + "CREATE MEMORY TABLE T (k int, g string, n int, PRIMARY KEY(k) USING BTREE,"
            + " SECONDARY KEY(g) USING HASH);\n"
            + "INSERT INTO T SELECT k, g, n FROM Put;\n";

    private void load(String ssql) throws Exception {
        // Starts the StreamSQL text as the application and stores it in the runner field of
        // AppRunner.Using.
        runner = AppRunner.ssql(ssql);
    }

    private void put(Object... rows) throws Exception {
        // Arguments are read three at a time as k, g, n; a count that is not a multiple of 3
        // throws ArrayIndexOutOfBoundsException on the last partial row.
        for (int i = 0; i < rows.length; i += 3) {
            runner.enqueue("Put", rows[i], rows[i + 1], rows[i + 2]);
        }
    }

    /**
     * @return the field values of the tuples received so far, which are then forgotten
     */
    private static List<List<Object>> take(List<Tuple> got) throws Exception {
        List<List<Object>> ret = AppRunner.values(got);
        // Clearing lets the next take in the same test start from an empty list.
        got.clear();
        return ret;
    }

    private static List<List<Object>> rows(Object... values) {
        List<List<Object>> ret = new ArrayList<List<Object>>();
        for (Object v : values) {
            // An Object[] becomes a row of its elements, anything else a one-field row, so rows(2,
            // 4) means two one-field rows; a lone null must be cast to Object, or Java passes it
            // as the whole varargs array.
            ret.add(v instanceof Object[] ? Arrays.asList((Object[]) v) : Arrays.asList(v));
        }
        return ret;
    }

    /**
     * A read by key or by a range of the btree key looks at the rows of its key only (the row with
     * n = 0 elsewhere does not fail it); a null value or bound matches no row, not even the row
     * with the null key.
     */
    @Test
    public void readsByKeyAndRangeTouchOnlyTheirRows() throws Exception {
        // Found, FoundG and InRange divide by T.n, and row 9 has n = 0, so any of them reading
        // that row would fail; Found's outer join still outputs a Get that finds no row, with T.g
        // null.
        load(TABLE + "CREATE INPUT STREAM Get (a int);\nCREATE INPUT STREAM ByG (s string);\n"
                + "CREATE INPUT STREAM Rng (lo int, hi int);\n"
                + "CREATE OUTPUT STREAM Found;\nCREATE OUTPUT STREAM FoundG;\nCREATE OUTPUT STREAM InRange;\n"
                + "CREATE OUTPUT STREAM Top;\n"
                + "SELECT Get.a, T.g FROM Get OUTER JOIN T WHERE 10 / T.n > 0 AND T.k = Get.a INTO Found;\n"
                + "SELECT T.k FROM ByG, T WHERE 10 / T.n > 0 AND T.g = ByG.s ORDER BY k INTO FoundG;\n"
                + "SELECT T.k FROM Rng, T WHERE 10 / T.n > 0 AND T.k > Rng.lo AND T.k <= Rng.hi ORDER BY k"
                + " INTO InRange;\n"
                + "SELECT T.k FROM Rng, T WHERE T.k >= Rng.lo ORDER BY k DESC LIMIT 2 INTO Top;\n");
        List<Tuple> found = runner.collect("Found");
        List<Tuple> foundG = runner.collect("FoundG");
        List<Tuple> inRange = runner.collect("InRange");
        List<Tuple> top = runner.collect("Top");
        // Rows as k, g, n: 5, 2, 4, 1 and 3 with n = 1, then 9 with n = 0, and a row with a null
        // k.
        put(5, "odd", 1, 2, "even", 1, 4, "even", 1, 1, "odd", 1, 3, "odd", 1, 9, "zero", 0, null, "odd", 1);

        runner.enqueue("Get", 4);
        runner.enqueue("Get", 7);
        // The cast makes null one field value instead of the varargs array.
        runner.enqueue("Get", (Object) null);
        // 4 finds its row; 7 has none and null matches none, so both come back with g null from
        // the outer join.
        assertEquals(rows(new Object[] { 4, "even" }, new Object[] { 7, null }, new Object[] { null, null }),
                take(found));

        runner.enqueue("ByG", "even");
        runner.enqueue("ByG", (Object) null);
        // Two rows have g even, output in k order; the null search value outputs nothing.
        assertEquals(rows(2, 4), take(foundG));

        runner.enqueue("Rng", 1, 4);
        runner.enqueue("Rng", null, 3);
        runner.enqueue("Rng", 3, null);
        // Only (1, 4] gives rows, 2, 3 and 4; a null lo or hi gives none, and row 9 is never read.
        assertEquals(rows(2, 3, 4), take(inRange));
        // Top has no division. (1, 4) gives the largest k >= 1, limited to 9 and 5; the null lo
        // gives nothing; (3, null) uses only lo, so 9 and 5 again.
        assertEquals(rows(9, 5, 9, 5), take(top));
    }
    /**
     * A delete by key takes the row out of every index (a read by the hash key no longer finds it,
     * and the key can be inserted again); an ordered delete with a limit takes the top rows only; a
     * null key deletes nothing.
     */
    @Test
    public void deletesTakeTheirRowsOutOfEveryIndex() throws Exception {
        load(TABLE + "CREATE INPUT STREAM Del (a int);\nCREATE INPUT STREAM DelTop (lo int);\n"
                + "CREATE INPUT STREAM ByG (s string);\nCREATE INPUT STREAM Dump (x int);\n"
                + "CREATE OUTPUT STREAM FoundG;\nCREATE OUTPUT STREAM Rows;\n"
                + "DELETE FROM T USING Del WHERE T.k = Del.a;\n"
                + "DELETE FROM T USING DelTop WHERE T.k >= DelTop.lo ORDER BY k DESC LIMIT 1;\n"
                + "SELECT T.k FROM ByG, T WHERE T.g = ByG.s ORDER BY k INTO FoundG;\n"
                + "SELECT T.k, T.g FROM Dump, T ORDER BY k INTO Rows;\n");
        List<Tuple> foundG = runner.collect("FoundG");
        List<Tuple> all = runner.collect("Rows");
        // The null-keyed row also has g even.
        put(1, "odd", 1, 2, "even", 1, 3, "odd", 1, 4, "even", 1, 5, "odd", 1, null, "even", 1);
        runner.enqueue("Del", 2);
        runner.enqueue("Del", (Object) null);
        // Each DelTop deletes the largest k >= 4: the first deletes 5, the second 4, and the third
        // finds none.
        runner.enqueue("DelTop", 4);
        runner.enqueue("DelTop", 4);
        runner.enqueue("DelTop", 4);
        runner.enqueue("ByG", "even");
        // Of the even rows, 2 went by key and 4 by DelTop, leaving only the null-keyed row.
        assertEquals(rows((Object) null), take(foundG));
        // 2 and 5 can be inserted again, which shows the btree no longer holds them.
        put(2, "even", 1, 5, "even", 1);
        runner.enqueue("ByG", "even");
        // null sorts before 2 and 5 in k order.
        assertEquals(rows(null, 2, 5), take(foundG));
        runner.enqueue("Dump", 0);
        // Rows 1 and 3 are untouched, and Del null deleted nothing.
        assertEquals(rows(new Object[] { null, "even" }, new Object[] { 1, "odd" }, new Object[] { 2, "even" },
                new Object[] { 3, "odd" }, new Object[] { 5, "even" }), take(all));
    }

    /**
     * INSERT leaves the row of an existing key alone, REPLACE overwrites it, and UPDATE changes an
     * existing row that meets the rest of its condition, inserting none.
     */
    @Test
    public void insertReplaceAndUpdateWriteOnlyInTheirCases() throws Exception {
        load(TABLE + "CREATE INPUT STREAM Rep (k int, g string);\nCREATE INPUT STREAM Upd (k int, n int);\n"
                + "CREATE INPUT STREAM Dump (x int);\nCREATE OUTPUT STREAM Rows;\n"
                + "REPLACE INTO T (k, g) SELECT k, g FROM Rep;\n"
                + "UPDATE T USING Upd SET n = Upd.n WHERE T.k = Upd.k AND T.n > 0;\n"
                + "SELECT T.k, T.g, T.n FROM Dump, T ORDER BY k INTO Rows;\n");
        List<Tuple> all = runner.collect("Rows");
        // INSERT ignores the second row with k = 1, so row 1 keeps g a and n 1.
        put(1, "a", 1, 2, "b", 0, 1, "c", 7);
        // REPLACE writes only k and g, so replacing row 2 leaves its n null; 3 has no row and is
        // inserted.
        runner.enqueue("Rep", 2, "d");
        runner.enqueue("Rep", 3, "e");
        // Row 1 has n = 1 > 0, so its n becomes 10.
        runner.enqueue("Upd", 1, 10);
        // Row 2's n is now null, so T.n > 0 is not true and the update skips it; k 4 has no row,
        // and none is inserted.
        runner.enqueue("Upd", 2, 10);
        runner.enqueue("Upd", 4, 10);
        runner.enqueue("Dump", 0);
        assertEquals(rows(new Object[] { 1, "a", 10 }, new Object[] { 2, "d", null }, new Object[] { 3, "e", null }),
                take(all));
    }
    /**
     * Reads by the leading field of a two-field btree key (alone or with a range of the second),
     * by a range of a btree secondary key that holds equal values, and by a range of a hash key;
     * null key values sort first but meet no condition.
     */
    @Test
    public void orderedReadsOfCompositeSecondaryAndHashKeys() throws Exception {
        load("CREATE INPUT STREAM PutU (a int, b int, v string);\nCREATE INPUT STREAM P (x int, lo int, s string);\n"
                + "CREATE MEMORY TABLE U (a int, b int, v string, PRIMARY KEY(a, b) USING BTREE,"
                + " SECONDARY KEY(v) USING BTREE);\n"
                + "CREATE MEMORY TABLE H (k int, PRIMARY KEY(k) USING HASH);\n"
                + "INSERT INTO U SELECT a, b, v FROM PutU;\nINSERT INTO H SELECT a AS k FROM PutU;\n"
                + "CREATE OUTPUT STREAM AB;\nCREATE OUTPUT STREAM A;\nCREATE OUTPUT STREAM V;\n"
                + "CREATE OUTPUT STREAM HK;\n"
                + "SELECT U.b FROM P, U WHERE U.a = P.x AND U.b >= P.lo ORDER BY b DESC INTO AB;\n"
                + "SELECT U.b FROM P, U WHERE U.a = P.x ORDER BY b INTO A;\n"
                + "SELECT U.a, U.b FROM P, U WHERE U.v < P.s ORDER BY a, b INTO V;\n"
                + "SELECT H.k FROM P, H WHERE H.k >= P.x ORDER BY k DESC LIMIT 2 INTO HK;\n");
        List<Tuple> ab = runner.collect("AB");
        List<Tuple> a = runner.collect("A");
        List<Tuple> v = runner.collect("V");
        List<Tuple> hk = runner.collect("HK");
        // H gets only each a: 1, 2, null, 3 and 0, with the repeated 1s stored once as one key.
        Object[][] us = { { 1, 1, "m" }, { 1, 2, "c" }, { 1, 3, "x" }, { 2, 1, "c" }, { 1, null, "a" },
            { null, 5, "z" }, { 3, 1, null }, { 0, 0, "b" } };
        for (Object[] u : us) {
            runner.enqueue("PutU", u);
        }
        // Query values x = 1, lo = 2, s = "d".
        runner.enqueue("P", 1, 2, "d");
        // The rows with a = 1 and b >= 2 have b 2 and 3, output descending.
        assertEquals(rows(3, 2), take(ab));
        // Every row with a = 1 matches, the null b first.
        assertEquals(rows(null, 1, 2, 3), take(a));
        // v below d keeps a, b and both c; the null v of (3, 1) and the rows with z, m and x are
        // left out; ordering by a then b puts (0, 0) first and (1, null) before (1, 2).
        assertEquals(rows(new Object[] { 0, 0 }, new Object[] { 1, null }, new Object[] { 1, 2 },
                new Object[] { 2, 1 }), take(v));
        // H keys of at least 1, descending, limited to two: 3 and 2.
        assertEquals(rows(3, 2), take(hk));
        // Null bounds and values match no row in any of the four queries.
        runner.enqueue("P", null, null, null);
        assertEquals(rows(), take(ab));
        assertEquals(rows(), take(a));
        assertEquals(rows(), take(v));
        assertEquals(rows(), take(hk));
    }
    /**
     * A transactional memory table is read by its btree and hash keys and by a range, with a
     * condition on the input tuple checked on the rows found, and a row deleted by key is gone.
     */
    @Test
    public void aTransactionalTableIsReadWithAConditionOnTheInput() throws Exception {
        load("CREATE INPUT STREAM Put (k int, g string, n int);\n"
                + "CREATE TRANSACTIONAL TABLE QTM (k int, g string, n int, PRIMARY KEY(k) USING BTREE,"
                + " SECONDARY KEY(g) USING HASH);\nINSERT INTO QTM SELECT k, g, n FROM Put;\n"
                + "CREATE INPUT STREAM Get (a int, m int);\nCREATE INPUT STREAM ByG (s string, m int);\n"
                + "CREATE INPUT STREAM Del (a int);\n"
                + "CREATE OUTPUT STREAM Found;\nCREATE OUTPUT STREAM FoundG;\nCREATE OUTPUT STREAM Top;\n"
                + "SELECT Get.a, QTM.g FROM Get OUTER JOIN QTM WHERE QTM.k = Get.a AND QTM.n > Get.m INTO Found;\n"
                + "SELECT QTM.k FROM ByG, QTM WHERE QTM.g = ByG.s AND QTM.n > ByG.m ORDER BY k INTO FoundG;\n"
                + "SELECT QTM.k FROM Get, QTM WHERE QTM.k > Get.a AND QTM.n > Get.m ORDER BY k DESC LIMIT 2"
                + " INTO Top;\n"
                + "DELETE FROM QTM USING Del WHERE QTM.k = Del.a;\n");
        List<Tuple> found = runner.collect("Found");
        List<Tuple> foundG = runner.collect("FoundG");
        List<Tuple> top = runner.collect("Top");
        // Rows 1 to 5 with n = 10 * k, and g alternating x, y, x, y, x.
        put(1, "x", 10, 2, "y", 20, 3, "x", 30, 4, "y", 40, 5, "x", 50);
        // Each Get feeds both Found and Top. For (2, 15), row 2's n of 20 exceeds 15 and is found;
        // for (2, 25), 20 is not above 25, so the outer join gives g null.
        runner.enqueue("Get", 2, 15);
        runner.enqueue("Get", 2, 25);
        assertEquals(rows(new Object[] { 2, "y" }, new Object[] { 2, null }), take(found));
        // Top takes k > 2 and n > m, largest first, two rows: 5 and 4 for both Gets, since 50 and
        // 40 exceed 25.
        assertEquals(rows(5, 4, 5, 4), take(top));
        runner.enqueue("ByG", "x", 20);
        // The x rows are 1, 3 and 5; n above 20 keeps 3 and 5.
        assertEquals(rows(3, 5), take(foundG));
        runner.enqueue("Del", 5);
        runner.enqueue("Get", 2, 0);
        // Row 5 is gone, so the top two k above 2 are 4 and 3.
        assertEquals(rows(4, 3), take(top));
        runner.enqueue("ByG", "x", 0);
        // With m = 0 every x row qualifies, and only 1 and 3 remain.
        assertEquals(rows(1, 3), take(foundG));
    }
    /**
     * A row of a transactional table keeps its tuple field: a null tuple reads back as null, a
     * tuple with values as those values.
     */
    @Test
    public void aTransactionalTableKeepsItsTupleFields() throws Exception {
        load("CREATE INPUT STREAM Put (k int, a int);\n"
                + "CREATE TRANSACTIONAL TABLE QTT (k int, t (a int), PRIMARY KEY(k) USING BTREE);\n"
                + "INSERT INTO QTT SELECT k, if a < 0 then null else tuple(a AS a) AS t FROM Put;\n"
                + "CREATE INPUT STREAM Get (a int);\nCREATE OUTPUT STREAM Found;\n"
                + "SELECT Get.a, isnull(QTT.t) AS n, QTT.t.a AS ta FROM Get, QTT WHERE QTT.k = Get.a INTO Found;\n");
        List<Tuple> found = runner.collect("Found");
        runner.enqueue("Put", 1, -1);
        runner.enqueue("Put", 2, 5);
        runner.enqueue("Get", 1);
        runner.enqueue("Get", 2);
        // Row 1 reads back t null, so isnull is true and t.a is null; row 2 gives t.a = 5.
        assertEquals(rows(new Object[] { 1, true, null }, new Object[] { 2, false, 5 }), take(found));
    }
    /**
     * An EventFlow query reads the rows in the order-by direction of the key of its index, here a
     * hash key (whose rows come in no order of their own).
     */
    @Test
    public void anEventFlowReadOutputsTheRowsInItsOrderByDirection() throws Exception {
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.makeWithModule("qt.Ordered", b -> {
            b.addNamedSchema("Row", s -> s.addField("k", DataType.INT));
            DataConstructIr table = b.addQueryTable("T",
                    b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.HASH, "k")));
            BoxIr put = b.addInputStream("Put", s -> s.addField("k", DataType.INT));
            b.chain(put, b.addQueryOperator("W", table, p -> p.withOperation(QueryOperation.WRITE)
                    .withWriteType(WriteType.INSERT).withInsertTargetList(tl -> tl.withAll().fromInput())),
                    b.addOutputStream("Written"));
            BoxIr get = b.addInputStream("Get", s -> s.addField("lo", DataType.INT));
            b.chain(get, b.addQueryOperator("D", table, p -> p.withOperation(QueryOperation.READ)
                    .withWhere(WhereMode.ALL_ROWS).withOrderByDirection(OrderByDirection.DESCENDING).withFallbackMode(NoMatchMode.NOTHING)
                    .withTargetList(tl -> tl.withAll().fromCurrent())), b.addOutputStream("Down"));
            b.chain(get, b.addQueryOperator("U", table, p -> p.withOperation(QueryOperation.READ)
                    .withWhere(WhereMode.EXPRESSION).withWhereExpression("current.k >= lo")
                    .withOrderByDirection(OrderByDirection.ASCENDING).withFallbackMode(NoMatchMode.NOTHING)
                    .withTargetList(tl -> tl.withAll().fromCurrent())), b.addOutputStream("Up"));
        }));
        List<Tuple> down = runner.collect("Down");
        List<Tuple> up = runner.collect("Up");
        // Inserted out of order: 3, 1, 4, 2.
        for (int k : new int[] { 3, 1, 4, 2 }) {
            runner.enqueue("Put", k);
        }
        runner.enqueue("Get", 2);
        // Down ignores lo and gives all four rows, descending; Up keeps k >= 2, ascending.
        assertEquals(rows(4, 3, 2, 1), take(down));
        assertEquals(rows(2, 3, 4), take(up));
    }
    /**
     * An EventFlow truncate deletes every row; a read with the explicit no-match mode outputs, for
     * a key without a row, the table fields the no-match list gives.
     */
    @Test
    public void anEventFlowTruncateEmptiesTheTableAndAnExplicitNoMatchGivesItsValues() throws Exception {
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.makeWithModule("qt.Truncate", b -> {
            b.addNamedSchema("Row", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING));
            DataConstructIr table = b.addQueryTable("T",
                    b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "k")));
            // Put uses the named schema Row, so written rows are (k, v).
            b.chain(b.addInputStream("Put", "Row"), b.addQueryOperator("W", table, p -> p.withOperation(QueryOperation.WRITE)
                    .withWriteType(WriteType.INSERT).withInsertTargetList(tl -> tl.withAll().fromInput())),
                    b.addOutputStream("Written"));
            // Tr has only an input: every Clear tuple, whatever its x, truncates the table.
            b.connect(b.addInputStream("Clear", s -> s.addField("x", DataType.INT)),
                    b.addQueryOperator("Tr", table, p -> p.withOperation(QueryOperation.TRUNCATE)));
            b.chain(b.addInputStream("Get", s -> s.addField("k", DataType.INT)), b.addQueryOperator("R", table,
                    p -> p.withOperation(QueryOperation.READ).withWhere(WhereMode.PRIMARY_INDEX)
                            .withFieldSpec("k", "input.k").withFallbackMode(NoMatchMode.EXPLICIT)
                            .withTargetList(tl -> tl.withAll().fromCurrent())
                            .withFallbackTargetList(tl -> tl.withAll().fromInput().withInclude("v", "'none'"))),
                    b.addOutputStream("Found"));
            b.chain(b.addInputStream("All", s -> s.addField("x", DataType.INT)), b.addQueryOperator("A", table,
                    p -> p.withOperation(QueryOperation.READ).withWhere(WhereMode.ALL_ROWS)
                            .withTargetList(tl -> tl.withAll().fromCurrent())), b.addOutputStream("Rows"));
        }));
        List<Tuple> found = runner.collect("Found");
        List<Tuple> all = runner.collect("Rows");
        runner.enqueue("Put", 1, "a");
        runner.enqueue("Put", 2, "b");
        runner.enqueue("Get", 1);
        runner.enqueue("Get", 7);
        // Key 7 has no row, so the fallback gives (7, none).
        assertEquals(rows(new Object[] { 1, "a" }, new Object[] { 7, "none" }), take(found));
        runner.enqueue("All", 0);
        assertEquals(rows(new Object[] { 1, "a" }, new Object[] { 2, "b" }), take(all));
        runner.enqueue("Clear", 0);
        runner.enqueue("All", 0);
        // After the truncate, the full read outputs nothing.
        assertEquals(rows(), take(all));
        runner.enqueue("Get", 2);
        // Row 2 went with the truncate, so its key now takes the fallback; the cast makes the
        // array a single row.
        assertEquals(rows((Object) new Object[] { 2, "none" }), take(found));
    }
}
