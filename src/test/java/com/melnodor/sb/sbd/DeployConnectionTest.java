/*
 * Builds applications from SQL-like text files in a temporary folder, packs them with the archive
 * generator and runs them on an in-process test server driven through its XML-RPC admin client.
 * The write helper creates the inputs. The enqueue helper puts an int tuple straight onto a node's
 * input stream, and the dequeue helper reads one int back through a dequeue handle. Each test
 * therefore checks containers by the values that reach their outputs. Every server is stopped in a
 * finally block, so a failed assertion does not leave it running.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Servers running the containers of a deployment (an archive built by sbargen, or the runtime
 * section of the server configuration) and of added containers, with the container connections
 * between them.
 */
public class DeployConnectionTest {
    /**
     * JUnit creates a fresh temporary folder before each test and deletes it afterwards, so files
     * from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 under the temporary folder, replacing any file of the same name,
     * and returns the file so its path can be spliced into other configuration text. A name with a
     * folder in it needs that folder made first, as the last test does.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static void enqueue(StreamBaseNode node, String stream, int value) throws Exception {
        // The stream is looked up by its container-qualified path. The tuple comes from that
        // stream's own schema and only field 0 is set, so the stream's first field must be an int
        // and any other fields stay unset.
        StreamInfo in = node.getContainerManager().getStreamInfo(new Path(stream), CaptureTransformStrategy.RAW);
        Tuple t = in.getProps().getSchema().createTuple();
        t.setInt(0, value);
        in.getEnqueuer().enqueue(t);
    }

    /**
     * @return the first field of the next tuple the handle dequeues, null if none comes within the timeout
     */
    private static Integer dequeue(DequeueHandle h, int timeout) throws Exception {
        // A fresh context for every call, with the caller's timeout and a second argument of 1 <<
        // 16.
        DequeueContext ctxt = new DequeueContext(timeout, 1 << 16);
        // Any result other than GOOD, a timeout included, becomes null, which lets a caller assert
        // that nothing arrived.
        if (h.dequeue(ctxt) != DequeueHandle.DequeueResult.GOOD) {
            return null;
        }
        // Decodes the dequeued bytes from offset 0 with the stream's schema in native byte order
        // and returns field 0; only the first tuple in the context is read.
        return new ReadOnlyTupleRep(ctxt.getStreamProperties().getSchema(), ctxt.getData(), 0,
            ByteOrder.nativeOrder()).getInt(0);
    }

    /**
     * The JUnit timeout of 240000 ms fails the test after four minutes instead of letting a lost
     * tuple hang the run.
     */
    @Test(timeout = 240000)
    public void tuplesFlowAlongTheConnectionsOfADeployedArchiveAndOfAddedContainers() throws Exception {
        // c1's output goes (synchronously) to c4, added later
        File c1 = write("c1.ssql", "CREATE INPUT STREAM In (a int);\n"
            + "CREATE OUTPUT STREAM Out WITH PARAMETERS (connection = '\"<<=c4.In\"');\n"
            + "SELECT a * 2 AS b FROM In INTO Out;\n");
        // c2 takes c1's output, when b > 10
        File c2 = write("c2.ssql", "CREATE INPUT STREAM In (b int) WITH PARAMETERS "
            + "(connection = '\"c1.Out\"', connectionWhere = '\"b > 10\"');\n"
            + "CREATE OUTPUT STREAM Out;\nSELECT b + 1 AS c FROM In INTO Out;\n");
        // the destination is listed first: its connection waits for c1
        File deploy = write("two.sbdeploy", "<deploy><runtime>\n"
            + "<application container=\"c2\" file=\"" + c2.getPath() + "\"/>\n"
            + "<application container=\"c1\" file=\"" + c1.getPath() + "\"/>\n"
            + "</runtime></deploy>\n");
        File sbar = new File(tmp.getRoot(), "two.sbar");
        // The generator takes the deployment file and the output path, and the test requires exit
        // code 0 before it uploads the archive.
        assertEquals(0, SBARGenerator.mainImpl(new String[] { deploy.getPath(), sbar.getPath() }));
        // The same code serves both added containers: it multiplies b by 10, so c3 and c4 each
        // turn a c1 output b into b * 10.
        byte[] c3 = ("CREATE INPUT STREAM In (b int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT b * 10 AS d FROM In INTO Out;\n").getBytes(StandardCharsets.UTF_8);

        TestServer server = new TestServer("");
        try {
            XmlRpcClient admin = server.client(null, null);
            // The archive goes up as raw bytes; deploying it starts c1 and c2 with the connections
            // written in their own stream parameters.
            admin.execute("addDeploy", new Object[] { Files.readAllBytes(sbar.toPath()) });
            // a synchronous connection given with the container
            admin.execute("addContainer", new Object[] { "c3", c3, "c3.In<<=c1.Out" });
            // c4 is added with no connection argument: its input is fed only by the connection
            // that c1's Out stream names.
            admin.execute("addContainer", new Object[] { "c4", c3 });
            String status = Arrays.toString((Object[]) admin.execute("status", new Object[0]));
            // Every container, deployed or added, must report RUNNING in the status lines before
            // any tuple is sent.
            for (String c : new String[] { "c1", "c2", "c3", "c4" }) {
                assertTrue(status, status.contains("container " + c + ": RUNNING"));
            }
            StreamBaseNode node = server.server.getNode();
            // Each handle has its own key; h3 carries two subscriptions, so the outputs of c3 and
            // c4 arrive mixed on one queue.
            DequeueHandle h2 = node.getOrCreateDequeueHandle(new ByteString("t2".getBytes()));
            h2.subscribe(new Path("c2.Out"), new Path("c2.Out"), "", CaptureTransformStrategy.RAW);
            DequeueHandle h3 = node.getOrCreateDequeueHandle(new ByteString("t3".getBytes()));
            h3.subscribe(new Path("c3.Out"), new Path("c3.Out"), "", CaptureTransformStrategy.RAW);
            h3.subscribe(new Path("c4.Out"), new Path("c4.Out"), "", CaptureTransformStrategy.RAW);
            // Worked values: 3 becomes b = 6 in c1, which fails c2's b > 10 and becomes 60 in both
            // c3 and c4. 20 becomes b = 40, giving 41 from c2 and 400 from c3 and c4.
            enqueue(node, "c1.In", 3);
            enqueue(node, "c1.In", 20);
            assertEquals(Integer.valueOf(41), dequeue(h2, 10000));
            // A second read within 200 must come back empty, since c2 passes only the 40.
            assertEquals(null, dequeue(h2, 200));
            // Both 60s must come before both 400s, so the first input's results reach both outputs
            // before the second input's. Which of c3 or c4 comes first is not checked, since their
            // values are equal.
            for (int expected : new int[] { 60, 60, 400, 400 }) {
                assertEquals(Integer.valueOf(expected), dequeue(h3, 10000));
            }

            // removing a destination ends its connection, the source runs on; removing the
            // source ends the other connection, the destination runs on
            admin.execute("removeContainer", new Object[] { "c3" });
            // the subscriptions to its streams are closed
            assertEquals("[c4.Out]", Arrays.toString(h3.getSubscriptions()));
            // 30 becomes b = 60, so c2 gives 61 and the remaining c4 gives 600; nothing can come
            // from the removed c3.
            enqueue(node, "c1.In", 30);
            assertEquals(Integer.valueOf(61), dequeue(h2, 10000));
            assertEquals(Integer.valueOf(600), dequeue(h3, 10000));
            // Removing the source c1 must drop it from the status while c2 stays RUNNING.
            admin.execute("removeContainer", new Object[] { "c1" });
            status = Arrays.toString((Object[]) admin.execute("status", new Object[0]));
            assertTrue(status, !status.contains("container c1:") && status.contains("container c2: RUNNING"));
            // Enqueued straight onto c2.In, 1 becomes c = 2, which shows c2 still works without
            // its source.
            enqueue(node, "c2.In", 1);
            assertEquals(Integer.valueOf(2), dequeue(h2, 10000));
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 240000)
    public void theConfigurationsRuntimeSectionStartsItsApplicationsBesideTheGivenOne() throws Exception {
        // a's input has one field and b's has two, so the field count of default.In later shows
        // which file the default container was built from.
        File a = write("a.ssql", "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out AS SELECT * FROM In;\n");
        File b = write("b.ssql", "CREATE INPUT STREAM In (b string, c int);\nCREATE OUTPUT STREAM Out AS SELECT * FROM In;\n");
        // The application-file parameter names a, while the runtime section starts b twice: as c1
        // with enqueue DISABLED and as c2 suspended.
        String conf = "<streambase-configuration><runtime><param name=\"application-file\" value=\"" + a.getPath()
            + "\"/><application container=\"c1\" file=\"" + b.getPath() + "\" enqueue=\"DISABLED\"/>"
            + "<application container=\"c2\" file=\"" + b.getPath() + "\" suspend=\"true\"/>"
            + "</runtime></streambase-configuration>";
        // the configuration's application-file runs as "default" unless the server is given an application
        for (String app : new String[] { "", b.getPath() }) {
            // With the empty string the configuration's a runs as default and default.In has 1
            // field; with b's path, b runs as default instead and the count is 2.
            TestServer server = new TestServer(new SBDConf(conf), app);
            try {
                String status = Arrays.toString((Object[]) server.client(null, null).execute("status", new Object[0]));
                assertTrue(status, status.contains("container default: RUNNING") && status.contains("container c1: RUNNING"));
                // a container suspended on startup is not started
                assertTrue(status, status.contains("container c2: ") && !status.contains("container c2: RUNNING"));
                com.melnodor.sb.containers.ContainerManager cm = server.server.getNode().getContainerManager();
                assertEquals(app.isEmpty() ? 1 : 2, cm.getStreamInfo(new Path("default.In"), CaptureTransformStrategy.RAW)
                    .getProps().getSchema().getFieldCount());
                // The enqueue attribute must reach the container's enqueue status, compared
                // through its string form.
                assertEquals("DISABLED", String.valueOf(cm.getContainer("c1").getEnqueueStatus()));
            } finally {
                server.stop();
            }
        }
    }

    @Test(timeout = 240000)
    public void anApplicationFileIsFoundRelativeToAConfigurationInAFolderWithASpace() throws Exception {
        // The folder name holds a space and the configuration names its application by the bare
        // name a.ssql. c1 can therefore run only if that name is resolved against the
        // configuration's own folder with the space intact.
        new File(tmp.getRoot(), "conf dir").mkdir();
        write("conf dir/a.ssql", "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\nSELECT a FROM In INTO Out;\n");
        File conf = write("conf dir/sbd.sbconf", "<streambase-configuration><runtime>"
            + "<application container=\"c1\" file=\"a.ssql\"/></runtime></streambase-configuration>");
        TestServer server = new TestServer(new SBDConf(conf), "");
        try {
            String status = Arrays.toString((Object[]) server.client(null, null).execute("status", new Object[0]));
            assertTrue(status, status.contains("container c1: RUNNING"));
        } finally {
            server.stop();
        }
    }
}
