/*
 * Runs one replicated memory table, declared once in EventFlow and once in StreamSQL, and checks
 * what comes out of the replication module's output stream. env builds a RuntimeEnv from an inline
 * configuration whose high-availability enabled value is its argument, sets the leadership status
 * to LEADER and turns off intermediate stream dequeue. changes subscribes to that output before
 * enqueueing two inserts and a delete. The inherited runner field holds the running application;
 * each case stops it before starting the next, and it is set to null once the last started
 * application is stopped.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A replicated query table under high availability: its changes reach the replication module (the
 * stand-in of stubs/ that the build puts on the class path), which sends them on its output stream.
 */
public class TableReplicationRunTest extends AppRunner.Using {
    /**
     * Output stream of the replication module added for table Items; every case reads or looks up
     * this one path.
     */
    private static final String OUT = "_SB_Items_Replication.Replicated";

    /**
     * The argument goes as is into the enabled param, so values such as "maybe" reach the
     * configuration parser and produce its error.
     */
    private static RuntimeEnv env(String enabled) throws StreamBaseException {
        RuntimeEnv env = new RuntimeEnv(new SBDConf("<streambase-configuration><high-availability><param name='enabled' value='"
                + enabled + "'/></high-availability></streambase-configuration>"), TypecheckEnv.createTestTypecheckEnv());
        env.setIntermediateStreamDequeueEnabled(false);
        env.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
        return env;
    }

    /**
     * Items is keyed by id and declared with replicated = true; Add inserts rows and Remove
     * deletes the row with a matching id.
     */
    private static final String SSQL = "CREATE INPUT STREAM Add (id int, name string, qty int);\n"
            + "CREATE INPUT STREAM Remove (id int);\n"
            + "CREATE MEMORY TABLE Items (id int, name string, qty int, PRIMARY KEY (id) USING BTREE) WITH PARAMETERS (replicated = true);\n"
            + "INSERT INTO Items SELECT id, name, qty FROM Add;\n"
            + "DELETE FROM Items USING Remove WHERE Items.id = Remove.id;\n";

    /**
     * The EventFlow form of the same application: a query table with the replicated param, an
     * insert box fed by Add and a delete box fed by Remove, both through the primary index.
     */
    private static final String SBAPP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<modify><add>\n"
            + "<named-schemas><schema name=\"Item\"><field name=\"id\" type=\"int\"/><field name=\"name\" type=\"string\"/>"
            + "<field name=\"qty\" type=\"int\"/></schema></named-schemas>\n"
            + "<table-schema name=\"TS\" schema=\"Item\"><primary-index type=\"btree\"><field name=\"id\"/></primary-index></table-schema>\n"
            + "<data name=\"Items\" type=\"querytable\"><param name=\"table-schema\" value=\"TS\"/>"
            + "<param name=\"replicated\" value=\"true\"/></data>\n"
            + "<stream name=\"Add\" schema=\"Item\"/>\n"
            + "<box name=\"Ins\" type=\"query\"><input port=\"1\" stream=\"Add\"/><dataref id=\"querytable\" name=\"Items\"/>"
            + "<param name=\"operation\" value=\"write\"/><param name=\"where\" value=\"primary_index\"/>"
            + "<param name=\"write-type\" value=\"insert\"/><field-spec field=\"id\" value=\"input.id\"/>"
            + "<field-spec field=\"name\" value=\"input.name\"/><field-spec field=\"qty\" value=\"input.qty\"/></box>\n"
            + "<stream name=\"Remove\"><schema><field name=\"id\" type=\"int\"/></schema></stream>\n"
            + "<box name=\"Del\" type=\"query\"><input port=\"1\" stream=\"Remove\"/><output port=\"1\" stream=\"Removed\"/><dataref id=\"querytable\" name=\"Items\"/>"
            + "<param name=\"operation\" value=\"delete\"/><param name=\"where\" value=\"primary_index\"/>"
            + "<field-spec field=\"id\" value=\"input.id\"/></box>\n</add></modify>\n";

    /**
     * EventFlow and StreamSQL: with high availability enabled, two inserts and a delete arrive in
     * order on the replication module's output stream; with it disabled no module is added; an
     * unknown value of enabled is refused with the valid values.
     */
    @Test
    public void aReplicatedTableSendsItsChangesThroughTheReplicationModule() throws Exception {
        // Each change prints as the operation, a counter, the old row and the new row, with null
        // for the side that does not exist. The counter runs 1, 2, 3 across the two inserts and
        // the delete.
        List<String> expected = Arrays.asList("INSERT,1,null,\"1,apple,3\"", "INSERT,2,null,\"2,pear,5\"",
                "DELETE,3,\"1,apple,3\",null");
        // MemoryModuleResolver serves the EventFlow text under items.sbapp, the same name the
        // runner is told to load.
        runner = new AppRunner(env("true"), new MemoryModuleResolver("items.sbapp", SBAPP), "items.sbapp");
        assertEquals(expected, changes());
        runner.stop();
        runner = AppRunner.ssql(env("true"), SSQL);
        assertEquals(expected, changes());
        runner.stop();

        // With enabled false no replication module is added, so there are no stream connections on
        // its output path.
        runner = AppRunner.ssql(env("false"), SSQL);
        assertNull(runner.container.getModule().getStreamConnections(new Path(OUT), CaptureTransformStrategy.FLATTEN));
        runner.stop();
        runner = null;

        // The message shows MAYBE in upper case, so the value is upper-cased before it is matched
        // against the valid values.
        try {
            AppRunner.ssql(env("maybe"), SSQL).stop();
            fail("an unknown value of enabled was taken");
        } catch (StreamBaseException e) {
            assertEquals("HA setup error: \"high-availability\" section, Invalid value \"MAYBE\" for param \"enabled\","
                    + " valid values [TRUE, FALSE, AUTO, CUSTOM, OFF]", e.getMessage());
        }
    }

    /**
     * collect is called before anything is enqueued, so the subscription exists when the changes
     * are sent. The list is read right after the three enqueues, so all changes must have arrived
     * by then.
     */
    private List<String> changes() throws StreamBaseException {
        List<Tuple> out = collect(OUT);
        enqueue("Add", 1, "apple", 3);
        enqueue("Add", 2, "pear", 5);
        enqueue("Remove", 1);
        List<String> s = new ArrayList<String>();
        for (Tuple t : out) {
            s.add(t.toString());
        }
        return s;
    }
}
