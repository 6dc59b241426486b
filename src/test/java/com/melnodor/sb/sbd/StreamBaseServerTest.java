/*
 * Drives a live server end to end over XML-RPC. Each test starts a TestServer on a free loopback
 * port, makes admin calls, checks the replies or the node's state, and stops the server in a
 * finally block. The first test adds containers from bytes and from a deploy descriptor, reads
 * dynamic variables, lists connections and checks the authorization errors, then proves the port
 * has closed. The second adds a Java-operator application and shows that suspend, resume,
 * operator-key changes, restart and shutdown change what its tuple processors count when tuples
 * are enqueued straight on the node.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.builder.operator.SimplePassthroughOperator;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.util.Path;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.Test;

/**
 * Starts a server with an application on a free loopback port and talks XML-RPC to it.
 */
public class StreamBaseServerTest {
    /**
     * An In -> Map -> Out module whose map adds c = a * 2, with one dynamic variable limit whose
     * initial value 5 is read back later. It is written to a file for the default container and is
     * also sent as raw bytes to addContainer.
     */
    private static final String APP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify><add>"
        + "<stream name=\"In\"><schema><field name=\"a\" type=\"int\"/><field name=\"b\" type=\"string\"/></schema></stream>"
        + "<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
        + "<target-list><item name=\"input\" selection=\"all\"/><expressions>"
        + "<change action=\"include\" field=\"c\"><![CDATA[a * 2]]></change></expressions></target-list></box>"
        + "<output-stream name=\"Out\"/>"
        + "<dynamic-variables><dynamic-variable name=\"limit\" initial-expression=\"5\"/></dynamic-variables>"
        + "</add></modify>";

    @Test(timeout = 240000)
    public void serverRunsAnApplicationAndAnswersXmlRpc() throws Exception {
        // The server takes the application as a path, so the XML goes to a temporary file, which
        // the finally block deletes.
        File app = File.createTempFile("mapapp", ".sbapp");
        Files.write(app.toPath(), APP.getBytes(StandardCharsets.UTF_8));
        // security on: the realm the conf names comes from the node's Shiro configuration (test shiro.ini)
        SBDConf conf = new SBDConf("<streambase-configuration><server>"
            + "<param name=\"authentication-realm-name\" value=\"test-realm\"/></server></streambase-configuration>");
        // The constructor blocks until the socket listens, or fails after 120 s, so the calls
        // below need no retry.
        TestServer server = new TestServer(conf, app.getPath());
        try {
            XmlRpcClient admin = server.client("admin", "secret");
            // status answers one string per container, such as "container default: RUNNING"; the
            // default container runs the file passed to the constructor.
            Object[] status = (Object[]) admin.execute("status", new Object[0]);
            assertTrue(Arrays.toString(status), Arrays.asList(status).contains("container default: RUNNING"));

            // Adds the same application from bytes under a new name; status must then list it as
            // RUNNING beside default.
            admin.execute("addContainer", new Object[] { "second", APP.getBytes(StandardCharsets.UTF_8) });
            status = (Object[]) admin.execute("status", new Object[0]);
            assertTrue(Arrays.toString(status), Arrays.asList(status).contains("container second: RUNNING"));

            // The deploy descriptor names the container and points at the same application file,
            // so addDeploy loads it from disk rather than from bytes.
            String deploy = "<deploy><runtime><application container=\"fourth\" file=\"" + app.getPath()
                + "\"/></runtime></deploy>";
            admin.execute("addDeploy", new Object[] { deploy.getBytes(StandardCharsets.UTF_8) });
            status = (Object[]) admin.execute("status", new Object[0]);
            assertTrue(Arrays.toString(status), Arrays.asList(status).contains("container fourth: RUNNING"));

            // The reply holds the container's dynamic variables as a base64 tuple at index 0 and
            // its schema XML at index 1, and the schema must type limit as int.
            Object[] dynvars = (Object[]) admin.execute("getDynamicVariables", new Object[] { "default" });
            assertTrue((String) dynvars[1], ((String) dynvars[1]).contains("<field name=\"limit\" type=\"int\"/>"));
            // The MIME decoder skips line separators that the base64 text may contain.
            byte[] dynvar = java.util.Base64.getMimeDecoder().decode((String) dynvars[0]);
            // A one-field schema read in native byte order from offset 0 gives limit, which must
            // still hold its initial value of 5.
            assertEquals(5, new com.melnodor.sb.ReadOnlyTupleRep(new com.melnodor.sb.Schema(null,
                new com.melnodor.sb.Schema.Field("limit", com.melnodor.sb.CompleteDataType.forInt())), dynvar, 0,
                java.nio.ByteOrder.nativeOrder()).getInt(0));

            // At this point the only connection expected is an XML-RPC one, so the list must have
            // exactly one entry, tagged " xmlrpc".
            Object[] conns = (Object[]) admin.execute("listConnections", new Object[0]);
            assertEquals(1, conns.length);
            assertTrue((String) conns[0], ((String) conns[0]).contains(" xmlrpc"));

            try {
                // A wrong password is reported as an authorization failure of the call itself, so
                // the message names both the user and status.
                server.client("admin", "wrong").execute("status", new Object[0]);
                fail("a wrong password was taken");
            } catch (XmlRpcException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("User admin is not authorized to run status"));
            }
            try {
                // user does get in but may not run addContainer, so the rejection names that
                // method and the container third is never created.
                server.client("user", "pw").execute("addContainer", new Object[] { "third", APP.getBytes(StandardCharsets.UTF_8) });
                fail("a user added a container");
            } catch (XmlRpcException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("User user is not authorized to run addContainer"));
            }
        } finally {
            // Runs even after a failed assertion, so that neither the server thread nor the port
            // stays in use for later tests.
            server.stop();
            app.delete();
        }
        // Three separate signs that shutdown finished: serverIsClosed fired, the runServer thread
        // ended, and a new connection to the port is refused.
        assertTrue(server.closed.await(30, TimeUnit.SECONDS));
        assertTrue(!server.thread.isAlive());
        try (Socket s = new Socket("127.0.0.1", server.port)) {
            fail("the port still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test(timeout = 240000)
    public void operatorAndContainerCallsChangeTheRunningApplication() throws Exception {
        // The tuple processors count into these. The assertions after each enqueue expect the
        // count to have changed by the time enqueue returns.
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        // Two independent chains, In -> J -> Out and In2 -> J2 -> Out2. J adds 1 per tuple only
        // while it is not suspended, and J2 counts every tuple, so each counter shows which
        // processor handled a tuple.
        EventFlowApplicationBuilder app = EventFlowApplicationBuilder.makeWithModule(b -> {
            b.chain(b.addInputStream("In", f -> f.addField("a", DataType.INT)), b.addJavaOperator("J",
                SimplePassthroughOperator.make().withTupleProcessor((op, port, t) -> first.addAndGet(op.isSuspended() ? 0 : 1))),
                b.addOutputStream("Out"));
            b.chain(b.addInputStream("In2", f -> f.addField("a", DataType.INT)), b.addJavaOperator("J2",
                SimplePassthroughOperator.make().withTupleProcessor((op, port, t) -> second.incrementAndGet())),
                b.addOutputStream("Out2"));
        });
        // The built module's bytes become the application sent to addContainer.
        byte[] sbapp = app.getModuleResolver().findModule(app.getMainModuleName()).getBytes();
        // An empty path starts the server with no default application, so j is its only container.
        TestServer server = new TestServer("");
        try {
            XmlRpcClient c = server.client("admin", "secret");
            c.execute("addContainer", new Object[] { "j", sbapp });
            // The enqueuer is taken from the node itself, so tuples go into j.In without the
            // network protocol.
            StreamInfo si = server.server.getNode().getContainerManager()
                .getStreamInfo(new Path("j.In"), CaptureTransformStrategy.FLATTEN);
            Enqueuer in = si.getEnqueuer();
            // The one tuple, with a = 1, is reused for every enqueue below.
            Tuple tuple = si.getProps().getSchema().createTuple();
            tuple.setField(0, 1);
            // getOperatorProperty answers an array whose first element is the value; both keys are
            // kept so that J can later be given J2's key.
            Object key = ((Object[]) c.execute("getOperatorProperty", new Object[] { "j.J", "operatorKey" }))[0];
            Object key2 = ((Object[]) c.execute("getOperatorProperty", new Object[] { "j.J2", "operatorKey" }))[0];
            String props = Arrays.toString((Object[]) c.execute("getOperatorProperties", new Object[] { "j.J" }));
            assertTrue(props, props.contains("operatorKey : " + key));

            // Trace of first: 1 after this enqueue, still 1 while J is suspended, and 2 after the
            // resume. An empty reply from suspendOperators means no name failed, as the restart of
            // j.Nope below shows.
            in.enqueue(tuple);
            assertEquals(1, first.get());
            assertEquals(0, ((Object[]) c.execute("suspendOperators", new Object[] { "j.J" })).length);
            in.enqueue(tuple);
            assertEquals(1, first.get());
            c.execute("resumeOperators", new Object[] { "j.J" });
            in.enqueue(tuple);
            assertEquals(2, first.get());

            // Once J holds J2's key, a tuple on j.In runs the J2 processor: first stays at 2 and
            // second becomes 1.
            c.execute("setOperatorProperty", new Object[] { "j.J", "operatorKey", key2 });
            assertEquals(key2, ((Object[]) c.execute("getOperatorProperty", new Object[] { "j.J", "operatorKey" }))[0]);
            in.enqueue(tuple);
            assertEquals(2, first.get());
            assertEquals(1, second.get());

            // restartOperators answers one message per name it could not handle; j.J restarts and
            // only j.Nope is reported.
            Object[] restart = (Object[]) c.execute("restartOperators", new Object[] { "j.J", "j.Nope" });
            assertEquals(Arrays.toString(restart), 1, restart.length);
            assertTrue((String) restart[0], ((String) restart[0]).contains("j.Nope"));
            // After the shutdown an enqueue reaches no processor, so second stays at 1. A restart
            // with no failures answers empty, and the next tuple brings second to 2.
            c.execute("shutdownOperators", new Object[] { "j.J" });
            in.enqueue(tuple);
            assertEquals(1, second.get());
            assertEquals(0, ((Object[]) c.execute("restartOperators", new Object[] { "j.J" })).length);
            in.enqueue(tuple);
            assertEquals(2, second.get());

            assertTrue(Arrays.asList((Object[]) c.execute("status", new Object[0])).contains("container j: RUNNING"));
            c.execute("removeContainer", new Object[] { "j" });
            Object[] status = (Object[]) c.execute("status", new Object[0]);
            // Once removed, j must not appear in status at all, not even with another state.
            assertTrue(Arrays.toString(status), !Arrays.toString(status).contains("container j:"));
        } finally {
            server.stop();
        }
    }
}
