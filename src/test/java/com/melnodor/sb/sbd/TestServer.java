package com.melnodor.sb.sbd;

import static org.junit.Assert.assertTrue;

import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.builder.AppIrBuilder;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.builder.SimpleServer;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * The sbd tests' running servers: a StreamBaseServer run in its own thread on a free loopback
 * port, with XML-RPC clients of it; or a built module run on a SimpleServer with a test on its node.
 */
class TestServer {
    final StreamBaseServer server;
    /**
     * A field initializer, so it is set before the constructor body hands it to StreamBaseServer
     * and client builds its URL.
     */
    final int port = Util.freePort();
    final Thread thread;
    /** Counted down when the server has closed. */
    final CountDownLatch closed = new CountDownLatch(1);

    /** Starts a server of an empty configuration running the application file (none: ""). */
    TestServer(String app) throws Exception {
        // Each server gets a new SBDConf parsed from the empty configuration's serialized form,
        // not the EMPTY_CONF object itself.
        this(new SBDConf(SBDConf.EMPTY_CONF.serialize()), app);
    }

    /** Starts a server of the configuration running the application file and waits until it listens. */
    TestServer(SBDConf conf, String app) throws Exception {
        this(conf, app, false);
    }

    /** As {@link #TestServer(SBDConf, String)}, the application left suspended when suspend is set (sbd --suspend). */
    TestServer(SBDConf conf, String app, boolean suspend) throws Exception {
        // Released on the server thread once the socket is set up; the constructor waits on it so
        // that callers can connect at once.
        final CountDownLatch up = new CountDownLatch(1);
        server = new StreamBaseServer(new RuntimeEnv(conf, TypecheckEnv.createTestTypecheckEnv()), app, "127.0.0.1",
            port, suspend, new NetServer.StateChangeListener() {
                @Override
                public void socketIsSetUp(NetServer s) {
                    up.countDown();
                }

                @Override
                public void serverIsClosed(NetServer s) {
                    closed.countDown();
                }
            }, null, true);
        // runServer blocks until shutdown, so it gets its own thread. A start failure is only
        // printed, and shows up as the 120 s wait below timing out.
        thread = new Thread(() -> {
            try {
                server.runServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
        assertTrue("server did not come up", up.await(120, TimeUnit.SECONDS));
    }

    /**
     * @return an XML-RPC client of the server, with basic authentication unless user is null
     */
    XmlRpcClient client(String user, String password) throws Exception {
        XmlRpcClientConfigImpl cfg = new XmlRpcClientConfigImpl();
        cfg.setServerURL(new URL("http://127.0.0.1:" + port + "/"));
        cfg.setBasicUserName(user);
        cfg.setBasicPassword(password);
        // Both are in milliseconds; they bound each call so that an unresponsive server fails the
        // call instead of running into the test's own timeout.
        cfg.setConnectionTimeout(10000);
        cfg.setReplyTimeout(60000);
        XmlRpcClient c = new XmlRpcClient();
        c.setConfig(cfg);
        return c;
    }

    /** Shuts the server down and waits up to 30 s for its thread to end. */
    void stop() throws Exception {
        server.shutdownServer(null, 0);
        // The join gives up after 30 s without failing, so callers that need the thread gone check
        // isAlive themselves.
        thread.join(30000);
    }

    /** A test of the node of a running server. */
    interface NodeTest {
        void run(StreamBaseNode node) throws Exception;
    }

    /** Runs the module on a SimpleServer and the test on its node; what the test throws fails the caller. */
    static void runOnNode(Consumer<AppIrBuilder> app, NodeTest test) {
        // The test runs inside runModuleOnServer's callback, so what it throws is stored here and
        // rethrown as an AssertionError once the callback has returned.
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        EventFlowApplicationBuilder.runModuleOnServer(app, server -> {
            try {
                // Reads SimpleServer's private field named server. If that field is renamed, the
                // NoSuchFieldException is reported as the test's failure.
                Field f = SimpleServer.class.getDeclaredField("server");
                f.setAccessible(true);
                test.run(((StreamBaseServer) f.get(server)).getNode());
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    /**
     * @return the length-prefixed UTF-8 string at the buffer's position (tuple protocol)
     */
    static String string(ByteBuffer b) {
        // Reads a 4-byte length in the buffer's byte order, then that many UTF-8 bytes, and leaves
        // the position after them; bytes 00 00 00 02 'h' 'i' read as "hi".
        byte[] s = new byte[b.getInt()];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    /**
     * @return a tuple-protocol request: the operation byte, then each string length-prefixed
     */
    static ByteOrderedDataOutput request(char op, String... strings) {
        // Big-endian, so the lengths match what string reads from a wrapped ByteBuffer.
        // request('S', "ab") gives 'S', 00 00 00 02, 'a', 'b', and callers append any further
        // fields after the strings.
        ByteOrderedDataOutput r = new ByteOrderedDataOutput(64, ByteOrder.BIG_ENDIAN);
        r.writeByte(op);
        for (String s : strings) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            r.writeInt(b.length);
            r.write(b, 0, b.length);
        }
        return r;
    }
}
