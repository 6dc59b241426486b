package com.melnodor.sb.eventflow;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.runtime.MemoryModuleResolver;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * EventFlow applications written as a user writes them: a sequence box numbering tuples, an
 * aggregate and a bsort grouped by a field.
 */
public class GroupAndSequenceRunTest extends AppRunner.Using {

    /** Runs the boxes between input stream In (k string, v double) and output stream Out. */
    private List<Tuple> load(String boxes) throws StreamBaseException {
        String app = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<modify><add>\n"
                + "<stream name=\"In\"><schema><field name=\"k\" type=\"string\"/><field name=\"v\" type=\"double\"/>"
                + "</schema></stream>\n" + boxes + "\n<output-stream name=\"Out\"/>\n</add></modify>\n";
        runner = new AppRunner(AppRunner.testEnv(), new MemoryModuleResolver("test.sbapp", app), "test.sbapp");
        return runner.collect("Out");
    }

    private void send(Object... kv) throws StreamBaseException {
        for (int i = 0; i < kv.length; i += 2) {
            enqueue("In", kv[i], ((Number) kv[i + 1]).doubleValue());
        }
    }

    @Test
    public void sequenceNumbersTuples() throws Exception {
        List<Tuple> out = load("<box name=\"Seq\" type=\"sequence\"><input port=\"1\" stream=\"In\"/>"
                + "<output port=\"1\" stream=\"Out\"/><param name=\"field-name\" value=\"n\"/></box>");
        send("a", 1, "b", 2, "c", 3);
        // the count starts at zero
        assertEquals(Arrays.asList(Arrays.<Object>asList("a", 1.0, 0L), Arrays.<Object>asList("b", 2.0, 1L),
                Arrays.<Object>asList("c", 3.0, 2L)), AppRunner.values(out));
    }

    /**
     * @return the aggregate box A over windows of two tuples, with the params and targets n, s
     */
    private static String aggregate(String params) {
        return "<box name=\"A\" type=\"aggregate\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
                + "<dimension name=\"d\" type=\"TUPLE\" size=\"2\" advance=\"2\"/>" + params
                + "<target-list><item name=\"input\" selection=\"none\"/><expressions>"
                + "<change action=\"include\" field=\"n\">count()</change>"
                + "<change action=\"include\" field=\"s\">sum(v)</change></expressions></target-list></box>";
    }

    @Test
    public void aggregateGroupedByAField() throws Exception {
        List<Tuple> out = load(aggregate("<param name=\"group-by\" value=\"k\"/>"));
        send("x", 5, "y", 10, "x", 3, "y", 20, "x", 4, "x", 1);
        // each group has windows of its own; the group-by field comes first
        assertEquals(Arrays.asList(Arrays.<Object>asList("x", 2, 8.0), Arrays.<Object>asList("y", 2, 30.0),
                Arrays.<Object>asList("x", 2, 5.0)), AppRunner.values(out));
    }

    @Test
    public void aggregateGroupedByAnExpression() throws Exception {
        List<Tuple> out = load(aggregate("<param name=\"group-by.1\" value=\"v &gt; 3\"/>"));
        send("x", 5, "y", 1, "x", 3, "y", 20);
        assertEquals(Arrays.asList(Arrays.<Object>asList(false, 2, 4.0), Arrays.<Object>asList(true, 2, 25.0)),
                AppRunner.values(out));
    }

    /**
     * @return the bsort box S on v, with the params
     */
    private static String bsort(String params) {
        return "<box name=\"S\" type=\"bsort\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
                + "<param name=\"order-on\" value=\"v\"/>" + params + "</box>";
    }

    @Test
    public void bsortGroupedByAField() throws Exception {
        List<Tuple> out = load(bsort("<param name=\"sort-range\" value=\"2\"/><param name=\"group-by\" value=\"k\"/>"));
        // each group keeps its own two smallest tuples: a tuple past them lets the smallest go
        send("x", 5, "y", 10, "x", 3, "y", 20, "x", 4, "y", 15, "x", 1, "y", 30);
        assertEquals(Arrays.asList(Arrays.<Object>asList("x", 3.0), Arrays.<Object>asList("y", 10.0),
                Arrays.<Object>asList("x", 1.0), Arrays.<Object>asList("y", 15.0)), AppRunner.values(out));
    }

    @Test
    public void bsortGroupedByAFieldInTransactionalMemory() throws Exception {
        List<Tuple> out = load(bsort("<param name=\"sort-range\" value=\"2\"/><param name=\"group-by\" value=\"k\"/>"
                + "<param name=\"storage-method\" value=\"transactional_memory\"/>"));
        // each group keeps a heap of its own there too
        send("x", 5, "y", 10, "x", 3, "y", 20, "x", 4, "y", 15, "x", 1, "y", 30);
        assertEquals(Arrays.asList(Arrays.<Object>asList("x", 3.0), Arrays.<Object>asList("y", 10.0),
                Arrays.<Object>asList("x", 1.0), Arrays.<Object>asList("y", 15.0)), AppRunner.values(out));
    }

    @Test
    public void bsortByValue() throws Exception {
        List<Tuple> out = load(bsort("<param name=\"sort-range\" value=\"5\"/><param name=\"by-value\" value=\"true\"/>"));
        // a tuple goes once one at least 5 more has come; 3 came after 4 had gone
        send("y", 4, "y", 2, "y", 6, "y", 9, "y", 3, "y", 20);
        assertEquals(Arrays.asList(Arrays.<Object>asList("y", 2.0), Arrays.<Object>asList("y", 4.0),
                Arrays.<Object>asList("y", 3.0), Arrays.<Object>asList("y", 6.0), Arrays.<Object>asList("y", 9.0)),
                AppRunner.values(out));
    }
}
