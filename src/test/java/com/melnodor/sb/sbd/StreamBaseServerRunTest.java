/*
 * Starts test servers and talks to them the way outside clients do: by a raw socket opened the
 * instant the listening line is logged, by an XML-RPC client sending the older-protocol header,
 * through a JMX proxy, and through dequeue handles around suspend and resume. APP is an XML
 * application with In (a int, b string), a blob stream B, a map from In to Out and a dynamic
 * variable limit starting at 5. Tests that need it write it to a file. Each test stops its server
 * in a finally block.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.sbd.net.xmlrpc.ServerAdminMBean;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs of the server as its clients meet it: the line that says it listens, clients of the
 * older protocol, a JMX client, and an application of many statements compiled by sbargen.
 */
public class StreamBaseServerRunTest {
    /**
     * B's single blob field gives the schema that the older-protocol test looks up by hash and
     * expects to be refused. limit's initial expression 5 is what the JMX and suspend tests read
     * back or rely on.
     */
    private static final String APP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify><add>"
        + "<stream name=\"In\"><schema><field name=\"a\" type=\"int\"/><field name=\"b\" type=\"string\"/></schema></stream>"
        + "<stream name=\"B\"><schema><field name=\"x\" type=\"blob\"/></schema></stream>"
        + "<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
        + "<target-list><item name=\"input\" selection=\"all\"/></target-list></box><output-stream name=\"Out\"/>"
        + "<dynamic-variables><dynamic-variable name=\"limit\" initial-expression=\"5\"/></dynamic-variables>"
        + "</add></modify>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * @return the body of the answer to an XML-RPC call of status sent on the socket
     */
    private static String status(Socket s) throws IOException {
        byte[] body = "<?xml version=\"1.0\"?><methodCall><methodName>status</methodName><params/></methodCall>"
            .getBytes(StandardCharsets.UTF_8);
        // A read timeout of 30000 ms makes a silent server fail the read with an exception instead
        // of blocking until the JUnit timeout.
        s.setSoTimeout(30000);
        // Connection: close has the server close after answering, which is what lets readAllBytes
        // below return at end of stream; Content-Length is the byte length of the UTF-8 body.
        s.getOutputStream().write(("POST / HTTP/1.1\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        s.getOutputStream().write(body);
        s.getOutputStream().flush();
        // The returned text is the whole response, status line and headers included, so callers
        // only search it for a substring.
        return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test(timeout = 240000)
    public void aClientConnectingAtTheListeningLineIsServed() throws Exception {
        File app = write("qt.ssql", "CREATE INPUT STREAM In (k int, v string);\n"
            + "CREATE MEMORY TABLE T (k int, v string, PRIMARY KEY (k) USING HASH);\n"
            + "INSERT INTO T SELECT k, v FROM In;\n");
        // connects in the logging thread the moment the line is written: the socket, or what refused it
        AtomicReference<Object> early = new AtomicReference<Object>();
        // Keeps the real stderr so captured text can be passed on and the stream restored in
        // finally.
        PrintStream err = System.err;
        // Each flush scans all text gathered since the last reset. With autoflush on, a println
        // triggers it, so the connect runs in whichever thread wrote the line, before that write
        // returns.
        System.setErr(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                Matcher m = Pattern.compile("Listening on port (\\d+)").matcher(toString());
                // Only the first match is acted on: once early holds a socket or an exception,
                // later lines are just echoed.
                if (m.find() && early.get() == null) {
                    try {
                        early.set(new Socket("127.0.0.1", Integer.parseInt(m.group(1))));
                    } catch (IOException e) {
                        // A refused connection is stored as its exception so the assertion below
                        // can show it.
                        early.set(e);
                    }
                }
                // Passes the text on to the real stderr and empties the buffer so the same line is
                // not matched again.
                err.print(toString());
                reset();
            }
        }, true));
        TestServer server;
        try {
            server = new TestServer(app.getPath());
            // the server is told its port listens just before the line is written
            for (int i = 0; i < 300 && early.get() == null; i++) {
                // Polls at most 300 times 100 ms, thirty seconds in all, since the constructor may
                // return before the line is logged.
                Thread.sleep(100);
            }
        } finally {
            // Restoring stderr in finally keeps the capture from outliving this test even if the
            // server fails to start.
            System.setErr(err);
        }
        try {
            // The message shows the stored exception if the connection was refused, or null if the
            // line never appeared.
            assertTrue(String.valueOf(early.get()), early.get() instanceof Socket);
            // The socket was opened while the line was being logged, so a RUNNING answer on it
            // shows the port accepted a connection at the moment it was announced.
            try (Socket s = (Socket) early.get()) {
                String answer = status(s);
                assertTrue(answer, answer.contains("container default: RUNNING"));
            }
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 240000)
    public void clientsOfTheOlderProtocolGetItsAnswers() throws Exception {
        TestServer server = new TestServer(write("app.sbapp", APP).getPath());
        try {
            XmlRpcClient old = server.client(null, null);
            // Every transport this factory makes adds the protocol header with value 1 to each
            // request, which is what makes the server answer this client in the older form.
            old.setTransportFactory(new XmlRpcSunHttpTransportFactory(old) {
                @Override
                public XmlRpcTransport getTransport() {
                    return new XmlRpcSunHttpTransport(old) {
                        @Override
                        protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
                            super.initHttpHeaders(request);
                            setRequestHeader("X-StreamBase-Protocol", "1");
                        }
                    };
                }
            });
            Object[] status = (Object[]) old.execute("status", new Object[0]);
            // The older status answer must begin with Boolean.FALSE and be one element longer than
            // the current-protocol answer read next.
            assertEquals(Arrays.toString(status), Boolean.FALSE, status[0]);
            assertTrue(Arrays.toString(status), Arrays.asList(status).contains("container default: RUNNING"));
            Object[] current = (Object[]) server.client(null, null).execute("status", new Object[0]);
            assertEquals(Arrays.toString(current), status.length - 1, current.length);

            Object[] conns = (Object[]) old.execute("listConnections", new Object[0]);
            // The first connection the older client sees listed must end in " xmlrpc".
            assertTrue(Arrays.toString(conns), ((String) conns[0]).endsWith(" xmlrpc"));

            // The hash is computed locally from a schema of a int and b string, the same fields as
            // In, so the server must find In's schema by it.
            byte[] in = new Schema(null, new Schema.Field("a", CompleteDataType.forInt()),
                new Schema.Field("b", CompleteDataType.forString())).getHash();
            String schema = (String) ((Object[]) old.execute("getSchemaByHash", new Object[] { in }))[0];
            // Either attribute order is accepted, but the string field must show size 1024 in the
            // older form.
            assertTrue(schema, schema.contains("name=\"b\" size=\"1024\" type=\"string\"")
                || schema.contains("name=\"b\" type=\"string\" size=\"1024\""));
            assertTrue(schema, schema.contains("name=\"a\" type=\"int\"/>"));
            // A hash of a single blob field x, as in stream B; the older client must get an error
            // naming field x instead of the schema.
            byte[] blob = new Schema(null, new Schema.Field("x", CompleteDataType.forBlob())).getHash();
            try {
                old.execute("getSchemaByHash", new Object[] { blob });
                fail("a blob field went to an older client");
            } catch (XmlRpcException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Field: x: datatype: (blob) is not supported"));
            }
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 240000)
    public void aJmxClientAddsContainersAndReadsDynamicVariables() throws Exception {
        File app = write("app.sbapp", APP);
        File deploy = write("d.sbdeploy", "<deploy><runtime><application container=\"deployed\" file=\""
            + app.getPath() + "\"/></runtime></deploy>");
        TestServer server = new TestServer("");
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // The MBean is looked up by the server's port in the platform MBean server; the check
        // after stop requires it to be gone then.
        ObjectName name = new ObjectName("com.melnodor.sb:type=Server,port=" + server.port);
        try {
            ServerAdminMBean admin = JMX.newMBeanProxy(mbs, name, ServerAdminMBean.class);
            // Over JMX, addContainer takes a file path rather than the bytes sent over XML-RPC.
            admin.addContainer("jmx", app.getPath());
            // Dynamic variables are read by container-qualified name; limit starts from its
            // initial expression 5 and comes back as the string "5".
            assertEquals("5", admin.getDynamicVariable("jmx.limit"));
            String[] deployed = admin.addDeploy(deploy.getPath());
            // The last line of addDeploy's answer must be "Deploy added", and the deployed
            // container gets the same variable.
            assertEquals("Deploy added", deployed[deployed.length - 1]);
            assertEquals("5", admin.getDynamicVariable("deployed.limit"));
            // An unknown variable reads as the empty string, not as an error.
            assertEquals("", admin.getDynamicVariable("jmx.nope"));
        } finally {
            server.stop();
        }
        assertFalse(mbs.isRegistered(name));
    }

    /**
     * A container left suspended, by sbd --suspend or by addContainer --suspend, passes no tuple on
     * until the resume command names it: it then starts, and the two tuples enqueued meanwhile come out.
     * Suspended by its name, a running container holds what its connection brings until it is resumed.
     */
    @Test(timeout = 240000)
    public void aSuspendedContainerStartsWhenTheResumeCommandNamesIt() throws Exception {
        File app = write("app.sbapp", APP);
        // The server gets an empty configuration, serialized and parsed again, with APP as its
        // application and true as the third argument.
        TestServer server = new TestServer(new SBDConf(SBDConf.EMPTY_CONF.serialize()), app.getPath(), true);
        try {
            XmlRpcClient client = server.client(null, null);
            // late is added suspended as well, with its input fed from default.Out by the
            // connection string.
            client.execute("addContainer", new Object[] { "late", Files.readAllBytes(app.toPath()), "--suspend",
                "late.In<=default.Out" });
            StreamBaseNode node = server.server.getNode();
            for (String container : new String[] { "default", "late" }) {
                // The container name doubles as the key for the dequeue handle and as the
                // connection passed to externalEnqueue.
                ByteString connection = new ByteString(container.getBytes(StandardCharsets.UTF_8));
                DequeueHandle h = node.getOrCreateDequeueHandle(connection);
                h.subscribe(new Path(container + ".Out"), Path.EMPTY_PATH, "", CaptureTransformStrategy.FLATTEN);
                StreamInfo in = node.getContainerManager().getStreamInfo(new Path(container + ".In"), CaptureTransformStrategy.FLATTEN);
                // The thread's exception is kept here and checked after join, since a failure
                // inside the thread would not fail the test.
                AtomicReference<Exception> failed = new AtomicReference<Exception>();
                // a client's enqueue waits while the container is not started
                Thread enqueuer = new Thread(() -> {
                    try {
                        for (int a = 1; a <= 2; a++) {
                            Tuple t = in.getProps().getSchema().createTuple();
                            t.setInt(0, a);
                            in.getEnqueuer().externalEnqueue(t, 0, connection);
                        }
                    } catch (Exception e) {
                        failed.set(e);
                    }
                });
                // A daemon thread cannot keep the JVM alive if its enqueue stays blocked.
                enqueuer.setDaemon(true);
                enqueuer.start();
                // Nothing within 2000 shows the suspended container passed nothing on.
                assertEquals(DequeueHandle.DequeueResult.TIMEOUT, h.dequeue(new DequeueContext(2000, 1 << 16)));
                Object[] resumed = (Object[]) client.execute("resumeOperators", new Object[] { container });
                // The test requires an empty answer from a successful resume.
                assertEquals(Arrays.toString(resumed), 0, resumed.length);
                int got = 0;
                // Tuples may come in one dequeue or several, so the counts are summed until two
                // have arrived.
                while (got < 2) {
                    DequeueContext ctxt = new DequeueContext(30000, 1 << 16);
                    assertEquals(container, DequeueHandle.DequeueResult.GOOD, h.dequeue(ctxt));
                    got += ctxt.getNumTuples();
                }
                assertEquals(2, got);
                // The join is bounded at 30000 so a blocked enqueuer cannot hold the test, and
                // failed must still be null.
                enqueuer.join(30000);
                assertEquals(null, failed.get());
            }
            // Suspends late by name while it is running.
            Object[] suspended = (Object[]) client.execute("suspendOperators", new Object[] { "late" });
            assertEquals(Arrays.toString(suspended), 0, suspended.length);
            String status = Arrays.toString((Object[]) client.execute("status", new Object[0]));
            assertTrue(status, status.contains("container late: SUSPENDED"));
            StreamInfo in = node.getContainerManager().getStreamInfo(new Path("default.In"), CaptureTransformStrategy.FLATTEN);
            Tuple t = in.getProps().getSchema().createTuple();
            t.setInt(0, 3);
            // 3 enters default, which is running, and its output travels the connection to
            // late.In.
            in.getEnqueuer().externalEnqueue(t, 0, new ByteString("default".getBytes(StandardCharsets.UTF_8)));
            DequeueHandle late = node.getOrCreateDequeueHandle(new ByteString("late".getBytes(StandardCharsets.UTF_8)));
            // The handle fetched again by the "late" key must time out after 2000 while late holds
            // that tuple.
            assertEquals(DequeueHandle.DequeueResult.TIMEOUT, late.dequeue(new DequeueContext(2000, 1 << 16)));
            client.execute("resumeOperators", new Object[] { "late" });
            DequeueContext ctxt = new DequeueContext(30000, 1 << 16);
            // After the resume the held tuple comes out, as a single tuple.
            assertEquals(DequeueHandle.DequeueResult.GOOD, late.dequeue(ctxt));
            assertEquals(1, ctxt.getNumTuples());
        } finally {
            server.stop();
        }
    }

    /**
     * This test gets 300000 ms, five minutes, against four for the others.
     */
    @Test(timeout = 300000)
    public void anApplicationOfManyStatementsCompilesAndRuns() throws Exception {
        StringBuilder ssql = new StringBuilder("CREATE INPUT STREAM In (a int, b string);\n");
        for (int i = 0; i < 200; i++) {
            // Each of the 200 statements adds an output stream Oi with x = a + i for rows where a
            // > i.
            ssql.append("CREATE OUTPUT STREAM O" + i + " AS SELECT a + " + i + " AS x, b FROM In WHERE a > " + i + ";\n");
        }
        File sbar = new File(tmp.getRoot(), "big.sbar");
        // The archive generator compiles the text into big.sbar and must exit with 0.
        assertEquals(0, SBARGenerator.mainImpl(new String[] { write("big.ssql", ssql.toString()).getPath(), sbar.getPath() }));
        TestServer server = new TestServer("");
        try {
            server.client(null, null).execute("addContainer", new Object[] { "big", Files.readAllBytes(sbar.toPath()) });
            StreamBaseNode node = server.server.getNode();
            DequeueHandle h = node.getOrCreateDequeueHandle(new ByteString("big".getBytes(StandardCharsets.UTF_8)));
            // Only O150 is subscribed: 100 fails a > 150, while 200 passes with x = 200 + 150 =
            // 350 and b = "a200".
            h.subscribe(new Path("big.O150"), Path.EMPTY_PATH, "", CaptureTransformStrategy.FLATTEN);
            StreamInfo in = node.getContainerManager().getStreamInfo(new Path("big.In"), CaptureTransformStrategy.FLATTEN);
            for (int a : new int[] { 100, 200 }) {
                Tuple t = in.getProps().getSchema().createTuple();
                t.setInt(0, a);
                t.setString(1, "a" + a);
                in.getEnqueuer().enqueue(t);
            }
            DequeueContext ctxt = new DequeueContext(10000, 1 << 16);
            assertEquals(DequeueHandle.DequeueResult.GOOD, h.dequeue(ctxt));
            // Exactly one tuple must arrive, the one from the input 200.
            assertEquals(1, ctxt.getNumTuples());
            Tuple out = new ReadOnlyTupleRep(ctxt.getStreamProperties().getSchema(), ctxt.getData(), 0, ByteOrder.nativeOrder());
            assertEquals(350, out.getInt(0));
            assertEquals("a200", out.getString(1));
        } finally {
            server.stop();
        }
    }
}
