/*
 * Starts a TestServer and sends it bad administration requests over XML-RPC. Each request must be
 * refused with a message holding the given text, and the container listing afterwards must equal
 * the one from before. A second test adds containers with different enqueue and dequeue settings,
 * then checks through the server's node which subscriptions and enqueues each allows and what
 * comes out. Servers are stopped in finally blocks, so a failing assertion does not leave the port
 * in use.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.NonExistentContainerException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.Test;

/**
 * The server's answers to administration requests and client enqueues that it must refuse.
 */
public class AdminErrorsTest {
    /**
     * APP is the UTF-8 text of this application and is sent as the body of addContainer requests.
     */
    private static final String SSQL = "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\n"
        + "SELECT a + 1 AS b FROM In INTO Out;\n";
    private static final byte[] APP = SSQL.getBytes(StandardCharsets.UTF_8);

    /** Asserts that the call fails with a message holding the text. */
    private static void refused(String expected, XmlRpcClient c, String method, Object... params) {
        // If the call returns, fail reports the method and its parameters. Exceptions other than
        // XmlRpcException, including fail's AssertionError, propagate and fail the test.
        try {
            c.execute(method, params);
            fail(method + " " + Arrays.toString(params) + " was taken");
        } catch (XmlRpcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    /**
     * @return the containers that status lists, with their states
     */
    private static List<String> containers(XmlRpcClient c) throws Exception {
        List<String> ret = new ArrayList<String>();
        // status returns an array of strings; only lines starting with "container " are kept, in
        // the server's order.
        for (Object o : (Object[]) c.execute("status", new Object[0])) {
            if (((String) o).startsWith("container ")) {
                ret.add((String) o);
            }
        }
        return ret;
    }

    /**
     * The timeout is in milliseconds and also covers server start and stop.
     */
    @Test(timeout = 240000)
    public void badRequestsAreRefusedAndLeaveTheContainersAsTheyWere() throws Exception {
        File app = File.createTempFile("adminapp", ".ssql");
        Files.write(app.toPath(), APP);
        TestServer server = new TestServer(app.getPath());
        try {
            XmlRpcClient c = server.client(null, null);
            List<String> before = containers(c);
            // The server runs the file in a default container, next to a system container.
            assertEquals(Arrays.asList("container default: RUNNING", "container system: RUNNING"), before);

            // An existing container name is refused whether it comes directly or through a deploy
            // file.
            refused("Container: default already exists", c, "addContainer", "default", APP);
            refused("Container: default already exists", c, "addDeploy", ("<deploy><runtime><application "
                + "container=\"default\" file=\"" + app.getPath() + "\"/></runtime></deploy>").getBytes(StandardCharsets.UTF_8));
            // Names and options are checked before anything is created: a dotted name, an unknown
            // option and a repeated --datadir.
            refused("Invalid container name: a.b", c, "addContainer", "a.b", APP);
            refused("addContainer: x unable to parse options: --nosuch", c, "addContainer", "x", APP, "--nosuch");
            refused("--datadir option already specified as: d1", c, "addContainer", "x", APP,
                "--datadir", "d1", "--datadir", "d2");
            // Connection arguments are checked too: a malformed one, and a pair of connections in
            // both directions that the server reports as a synchronous loop.
            refused("Invalid container connection x.In-default.Out", c, "addContainer", "x", APP, "x.In-default.Out");
            refused("will create a synchronous loop", c, "addContainer", "x", APP,
                "x.In<<=default.Out", "default.In<<=x.Out");
            refused("Syntax error", c, "addContainer", "x", "garbage".getBytes(StandardCharsets.UTF_8));

            refused("Container: nope does not exist", c, "removeContainer", "nope");
            refused("Cannot remove system container named: system", c, "removeContainer", "system");
            refused("removeContainer: expected 1 parameters, got 0", c, "removeContainer");
            refused("No such operator Nope in module default", c, "getOperatorProperty", "default.Nope", "operatorKey");
            refused("container nope does not exist", c, "getOperatorProperty", "nope.M", "operatorKey");
            refused("container nope does not exist", c, "getDynamicVariables", "nope");
            refused("Unknown XmlRpc method: nosuch", c, "nosuch");
            // An archive built from a single application has no deployment file in its manifest,
            // so addDeploy refuses it. The archive is deleted afterwards.
            File sbar = new File(app.getPath() + ".sbar");
            assertEquals(0, SBARGenerator.mainImpl(new String[] { app.getPath(), sbar.getPath() }));
            refused("Archive file manifest has no deployment file", c, "addDeploy", Files.readAllBytes(sbar.toPath()));
            sbar.delete();

            // None of the refused requests may have added, removed or changed the state of a
            // container.
            assertEquals(before, containers(c));

            // a second server on the same port fails to start
            StreamBaseServer second = new StreamBaseServer(new RuntimeEnv(new SBDConf(SBDConf.EMPTY_CONF.serialize()),
                TypecheckEnv.createTestTypecheckEnv()), "", "127.0.0.1", server.port, false, null, null, true);
            try {
                // Binding the port that the first server already holds must fail inside runServer;
                // shutdownServer runs in any case.
                second.runServer();
                fail("two servers on one port");
            } catch (StreamBaseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Unable to set up server on port " + server.port));
            } finally {
                second.shutdownServer(null, 0);
            }
        } finally {
            server.stop();
            app.delete();
        }
    }

    @Test(timeout = 240000)
    public void clientsEnqueueAndSubscribeOnlyWhereTheContainerAllowsIt() throws Exception {
        TestServer server = new TestServer("");
        try {
            XmlRpcClient c = server.client(null, null);
            c.execute("addContainer", new Object[] { "on", APP });
            // off refuses both enqueue and dequeue, drop answers enqueues with DROP_TUPLES, and on
            // keeps the defaults.
            c.execute("addContainer", new Object[] { "off", APP, "--enqueue", "DISABLED", "--dequeue", "DISABLED" });
            c.execute("addContainer", new Object[] { "drop", APP, "--enqueue", "DROP_TUPLES" });
            // An unknown stream status is refused while the options are parsed.
            refused("Invalid stream status: SOMETIMES", c, "addContainer", "x", APP, "--enqueue", "SOMETIMES");

            StreamBaseNode node = server.server.getNode();
            ByteString id = new ByteString("client".getBytes(StandardCharsets.UTF_8));
            // One dequeue handle per client id, created on first use. Subscribing through it goes
            // straight to the node rather than through the network protocol.
            DequeueHandle h = node.getOrCreateDequeueHandle(id);
            for (String container : new String[] { "on", "drop" }) {
                h.subscribe(new Path(container + ".Out"), new Path(container + ".Out"), "", CaptureTransformStrategy.RAW);
            }
            try {
                h.subscribe(new Path("off.Out"), new Path("off.Out"), "", CaptureTransformStrategy.RAW);
                fail("subscribed to a container that dequeue is disabled for");
            } catch (DequeueDisabledException expected) {
            }
            // Outcome per stream: on.In and drop.In accept the tuple, off.In throws
            // EnqueueDisabledException, and the output stream on.Out fails with a "Cannot enqueue"
            // message.
            for (String stream : new String[] { "on.In", "drop.In", "off.In", "on.Out" }) {
                StreamInfo si = node.getContainerManager().getStreamInfo(new Path(stream), CaptureTransformStrategy.RAW);
                // Field 0 is the int field a of In; on.Out's first field is an int as well.
                Tuple t = si.getProps().getSchema().createTuple();
                t.setField(0, 1);
                try {
                    si.getEnqueuer().externalEnqueue(t, 0, id);
                    assertTrue(stream, stream.equals("on.In") || stream.equals("drop.In"));
                } catch (EnqueueDisabledException e) {
                    assertEquals("off.In", stream);
                } catch (StreamBaseException e) {
                    assertEquals("on.Out", stream);
                    assertTrue(e.getMessage(), e.getMessage().contains("Cannot enqueue"));
                }
            }
            // only the tuple of the enabled container comes out
            DequeueContext ctxt = new DequeueContext(10000, 1 << 16);
            // The first dequeue gets on.Out's tuple. A second dequeue with the shorter wait then
            // times out, so nothing else arrives, drop.In's tuple included.
            assertEquals(DequeueHandle.DequeueResult.GOOD, h.dequeue(ctxt));
            assertEquals("on.Out", ctxt.getStreamProperties().getPath().toString());
            assertEquals(DequeueHandle.DequeueResult.TIMEOUT, h.dequeue(new DequeueContext(200, 1 << 16)));

            try {
                // A stream of an unknown container throws NonExistentContainerException rather
                // than returning null.
                node.getContainerManager().getStreamInfo(new Path("nope.In"), CaptureTransformStrategy.RAW);
                fail("a stream of a missing container");
            } catch (NonExistentContainerException expected) {
            }
        } finally {
            server.stop();
        }
    }
}
