/*
 * Runs applications whose boxes expand into modules, each given as an XML modify document through
 * an in-memory resolver. load wraps the box XML in a shared header that declares the named schemas
 * Act and None and the input stream In (age, name). It then assigns the new runner to the
 * inherited runner field, which collect and enqueue from AppRunner.Using act on. A test that loads
 * more than once stops the previous runner before loading again.
 */
package com.melnodor.sb.eventflow;

import static com.melnodor.sb.containers.AppRunner.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.runtime.MemoryModuleResolver;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the boxes that expand into modules (decision-table and tibco-ams), with the stand-in
 * modules of stubs/ that the build puts on the class path.
 */
public class ModuleBoxRunTest extends AppRunner.Using {

    /**
     * Each call replaces runner, so the caller stops any earlier runner before loading again.
     */
    private void load(String boxes) throws StreamBaseException {
        String app = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<modify><add>\n"
                + "<named-schemas><schema name=\"Act\"><field name=\"decision\" type=\"string\"/></schema>"
                + "<schema name=\"None\"/></named-schemas>\n"
                + "<stream name=\"In\"><schema><field name=\"age\" type=\"int\"/><field name=\"name\" type=\"string\"/>"
                + "</schema></stream>\n" + boxes + "\n</add></modify>\n";
        runner = new AppRunner(AppRunner.testEnv(), new MemoryModuleResolver("box.sbapp", app), "box.sbapp");
    }

    /**
     * Builds a box that reads In and writes Out, with action-schema naming one of the header's
     * named schemas and emit-non-matching-tuples set from the flag.
     */
    private static String decisionTable(String actionSchema, boolean emitNonMatching) {
        return "<box name=\"DT\" type=\"decision-table\" action-schema=\"" + actionSchema + "\">"
                + "<input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
                + "<param name=\"default-rule-file\" value=\"rules.rulefunctionimpl\"/>"
                + "<param name=\"emit-non-matching-tuples\" value=\"" + emitNonMatching + "\"/></box>"
                + "<output-stream name=\"Out\"/>";
    }

    @Test
    public void decisionTableEmitsNonMatchingTuplesWithNullActionsOrDropsThem() throws Exception {
        load(decisionTable("Act", true));
        List<Tuple> out = collect("Out");
        enqueue("In", 30, "ann");
        enqueue("In", 40, "bob");
        // With emitting on, each input comes out with its two fields followed by the field of Act,
        // which is null for both tuples.
        assertEquals(Arrays.asList(Arrays.asList(30, "ann", null), Arrays.asList(40, "bob", null)), values(out));
        runner.stop();

        load(decisionTable("Act", false));
        out = collect("Out");
        enqueue("In", 30, "ann");
        // With emitting off, the same unmatched tuple is dropped and Out stays empty.
        assertEquals(0, out.size());
        runner.stop();
        // runner is nulled after stopping because the next load is expected to fail before it
        // assigns a new one.
        runner = null;

        try {
            // None has no fields, so the box is refused at load with a located
            // StreamBaseException.
            load(decisionTable("None", true));
            fail("a decision table with an empty action schema loaded");
        } catch (StreamBaseException e) {
            assertEquals("box.sbapp line 5:59: Action Schema cannot be empty.",
                    e.getLocation().toHumanReadableString() + ": " + e.getMessage());
        }
    }

    @Test
    public void amsAnswersEachCommandOnItsStatusOutput() throws Exception {
        // Commands carries command and tag; Artifacts is port 1 and Status is port 2 of the box.
        load("<stream name=\"Commands\"><schema><field name=\"command\" type=\"string\"/>"
                + "<field name=\"tag\" type=\"string\"/></schema></stream>"
                + "<box name=\"AMS\" type=\"tibco-ams\"><input port=\"1\" stream=\"Commands\"/>"
                + "<output port=\"1\" stream=\"Artifacts\"/><output port=\"2\" stream=\"Status\"/>"
                + "<param name=\"ams-server-host-name\" value=\"ams.example.org\"/>"
                + "<param name=\"ams-server-port-number\" value=\"8080\"/>"
                + "<param name=\"ams-project-name\" value=\"Rules\"/><param name=\"log-level\" value=\"debug\"/></box>"
                + "<output-stream name=\"Artifacts\"/><output-stream name=\"Status\"/>");
        List<Tuple> status = collect("Status");
        List<Tuple> artifacts = collect("Artifacts");
        enqueue("Commands", "load", "t1");
        enqueue("Commands", "unload", "t2");
        String message = "No artifact server is reachable at ams.example.org:8080";
        // Each command gets one status tuple, in arrival order, that echoes its command and tag
        // followed by false and the message, while nothing reaches Artifacts.
        assertEquals(Arrays.asList(Arrays.asList("load", "t1", false, message),
                Arrays.asList("unload", "t2", false, message)), values(status));
        assertEquals(0, artifacts.size());
    }
}
