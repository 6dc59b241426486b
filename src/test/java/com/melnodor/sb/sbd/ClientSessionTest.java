/*
 * Speaks the server's binary tuple protocol over raw sockets, alongside XML-RPC administration
 * calls on the same port. A connection opens by sending the protocol magic and gets its connection
 * id in the first reply. Every request and reply is framed by a four-byte length, and a reply
 * starts with a status byte, 0 for ok. Client wraps one connection: subscribe returns the stream
 * properties XML whose hash labels later dequeue batches, and dequeue decodes each batch with the
 * schema mapped to that hash. The tests cover every field type, filters and logical names, refused
 * requests that keep the connection open, departing clients, concurrent senders and server
 * shutdown under a waiting dequeue.
 */
package com.melnodor.sb.sbd;

import static com.melnodor.sb.sbd.TestServer.request;
import static com.melnodor.sb.sbd.TestServer.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.Test;

/**
 * Clients of a running server over the tuple protocol (see {@link StreamBaseServer}): sessions
 * with several subscriptions, tuples of every field type, refused requests, and clients that
 * come and go while others are served.
 */
public class ClientSessionTest {
    /**
     * One input with every field type, an output copying it, and Big, which carries only i and s,
     * and only for i > 5.
     */
    private static final byte[] ALL_TYPES = ("CREATE INPUT STREAM In (i int, l long, d double, b bool, s string,"
        + " t timestamp, bl blob, li list(int), tu (x int, y string));\n"
        + "CREATE OUTPUT STREAM Out AS SELECT * FROM In;\n"
        + "CREATE OUTPUT STREAM Big;\nSELECT i, s FROM In WHERE i > 5 INTO Big;\n").getBytes(StandardCharsets.UTF_8);
    /**
     * Its output field b is the input a plus one, so tests can tell an output tuple from the input
     * they sent.
     */
    private static final byte[] PLUS_ONE = ("CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\n"
        + "SELECT a + 1 AS b FROM In INTO Out;\n").getBytes(StandardCharsets.UTF_8);

    /** One tuple protocol connection. */
    private static class Client implements AutoCloseable {
        final Socket socket;
        final DataOutputStream out;
        final DataInputStream in;
        /**
         * The id from the server's first reply. It appears in listConnections and is sent as the
         * connection header in callAs.
         */
        final String id;

        Client(TestServer server) throws Exception {
            socket = new Socket("127.0.0.1", server.port);
            // A 30 s read timeout turns a missing reply into a SocketTimeoutException instead of a
            // hung test.
            socket.setSoTimeout(30000);
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
            // The magic bytes come first and select the tuple protocol; the same port also answers
            // HTTP, as callAs and the admin client show.
            out.write(StreamBaseServer.TUPLE_PROTOCOL_MAGIC);
            out.flush();
            id = string(reply(true));
        }

        void send(ByteOrderedDataOutput request) throws IOException {
            // The frame is the request's length as a four-byte int, then that many bytes;
            // getPosition is the count written so far.
            out.writeInt(request.getPosition());
            out.write(request.getBuffer(), 0, request.getPosition());
            out.flush();
        }

        /**
         * @return the reply after its status byte; with ok, fails on an error reply, else on an ok one
         */
        ByteBuffer reply(boolean ok) throws IOException {
            // Reads one length-prefixed reply. With ok true any nonzero status fails, and the rest
            // of the reply is read as the error text; with ok false a zero status fails.
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            ByteBuffer r = ByteBuffer.wrap(b);
            byte status = r.get();
            if ((status == 0) != ok) {
                throw new AssertionError(ok ? string(r) : "an ok reply");
            }
            return r;
        }

        /**
         * The same request and reply pairing as refused below, but the reply must be ok.
         */
        ByteBuffer call(ByteOrderedDataOutput request) throws IOException {
            send(request);
            return reply(true);
        }

        /**
         * Sends a request that must be refused;
         * @return the error message
         */
        String refused(ByteOrderedDataOutput request) throws IOException {
            send(request);
            return string(reply(false));
        }

        /**
         * @return the stream properties XML of the subscription
         */
        String subscribe(String stream, String logical, String filter) throws IOException {
            // Request S carries the stream, the logical name (empty for none) and the filter,
            // followed by one capture strategy byte.
            ByteOrderedDataOutput r = request('S', stream, logical, filter);
            r.writeByte(0); // FLATTEN
            return string(call(r));
        }

        /**
         * Request D carries the wait time and the largest reply the client accepts, here 1 << 20 =
         * 1048576 bytes.
         */
        ByteOrderedDataOutput dequeueRequest(int timeout) {
            ByteOrderedDataOutput r = request('D');
            r.writeInt(timeout);
            r.writeInt(1 << 20);
            return r;
        }

        /**
         * @return the tuples of one dequeue, read with the schema its stream properties hash
         *         picks; none on a timeout
         */
        List<Tuple> dequeue(int timeout, Map<String, Schema> schemas) throws Exception {
            ByteBuffer r = call(dequeueRequest(timeout));
            List<Tuple> ret = new ArrayList<Tuple>();
            // After the ok status, result 1 means the wait ended with no tuples and 0 means a
            // batch follows; other values fail the assertion.
            byte result = r.get();
            if (result == 1) {
                return ret;
            }
            assertEquals("dequeue result", 0, result);
            // Batch header: a byte-order flag (0 is big endian), one byte not read here, the
            // 16-byte stream properties hash, the tuple count and one int not read here.
            ByteOrder order = r.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            r.get();
            byte[] hash = new byte[16];
            r.get(hash);
            // The map keys come from hash(), which upper-cases the hex in the properties XML, so
            // this lookup needs toHexString to give the same form.
            Schema schema = schemas.get(Util.toHexString(hash));
            assertTrue(Util.toHexString(hash) + " " + schemas.keySet(), schema != null);
            int n = r.getInt();
            r.getInt();
            // The tuples lie back to back. Each ReadOnlyTupleRep reads at its offset, and its
            // length gives the next offset; the last tuple must end exactly at the end of the
            // reply.
            byte[] data = Arrays.copyOfRange(r.array(), r.position(), r.limit());
            int pos = 0;
            for (int i = 0; i < n; i++) {
                Tuple t = new ReadOnlyTupleRep(schema, data, pos, order);
                ret.add(t);
                pos += t.getTupleLength();
            }
            assertEquals(data.length, pos);
            return ret;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Request E carries the stream name, a capture strategy byte and a byte-order flag for the
     * native order (0 for big, 1 for little endian), then the tuple count and the tuples
     * serialized one after another.
     */
    private static ByteOrderedDataOutput enqueueRequest(String stream, Tuple... tuples) throws Exception {
        ByteOrderedDataOutput r = request('E', stream);
        r.writeByte(0); // FLATTEN
        r.writeByte(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 0 : 1);
        r.writeInt(tuples.length);
        for (Tuple t : tuples) {
            t.serialize(r);
        }
        return r;
    }

    /**
     * @return the stream properties hash that the properties XML gives
     */
    private static String hash(String props) {
        // Upper-cases the hash attribute so map keys match whatever case the server writes.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("hash=\"([0-9A-Fa-f]+)\"").matcher(props);
        assertTrue(props, m.find());
        return m.group(1).toUpperCase();
    }

    /**
     * @return the body of the answer to an XML-RPC call of one base64 parameter, sent as the connection
     */
    private static String callAs(TestServer server, String connectionId, String method, byte[] param) throws Exception {
        // Builds a raw HTTP POST by hand so the X-StreamBase-Connection-Id header can name any
        // connection. Connection: close makes the server end the stream, so readAllBytes returns
        // the whole answer, headers included.
        byte[] body = ("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params><param>"
            + "<value><base64>" + java.util.Base64.getEncoder().encodeToString(param) + "</base64></value>"
            + "</param></params></methodCall>").getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket("127.0.0.1", server.port)) {
            s.setSoTimeout(30000);
            s.getOutputStream().write(("POST / HTTP/1.1\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
                + "\r\nX-StreamBase-Connection-Id: " + connectionId + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().write(body);
            s.getOutputStream().flush();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Waits (up to 10 s) until a connection of the server waits for tuples. */
    private static void awaitWaitingDequeue() throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, for any thread whose stack is inside TupleQueue.pop,
        // taking that as a server thread waiting for tuples. After the last try it returns without
        // failing.
        for (int i = 0; i < 200; i++) {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    if (e.getClassName().equals(TupleQueue.class.getName()) && e.getMethodName().equals("pop")) {
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * The listing is joined into one string, so checks use contains.
     */
    private static String connections(XmlRpcClient c) throws Exception {
        return Arrays.toString((Object[]) c.execute("listConnections", new Object[0]));
    }

    @Test(timeout = 240000)
    public void tuplesOfEveryFieldTypeComeBackOnTheSubscriptionsOfOneConnection() throws Exception {
        // Schemas built on the client must hash exactly like the server's, since getSchemaByHash
        // and batch decoding rely on it.
        Schema nested = new Schema(null, new Schema.Field("x", CompleteDataType.forInt()),
            new Schema.Field("y", CompleteDataType.forString()));
        Schema schema = new Schema(null, new Schema.Field("i", CompleteDataType.forInt()),
            new Schema.Field("l", CompleteDataType.forLong()), new Schema.Field("d", CompleteDataType.forDouble()),
            new Schema.Field("b", CompleteDataType.forBoolean()), new Schema.Field("s", CompleteDataType.forString()),
            new Schema.Field("t", CompleteDataType.forTimestamp()), new Schema.Field("bl", CompleteDataType.forBlob()),
            new Schema.Field("li", CompleteDataType.forIntList()), new Schema.Field("tu", CompleteDataType.forTuple(nested)));
        Schema big = new Schema(null, new Schema.Field("i", CompleteDataType.forInt()),
            new Schema.Field("s", CompleteDataType.forString()));
        TestServer server = new TestServer("");
        try (Client client = new Client(server)) {
            XmlRpcClient admin = server.client(null, null);
            admin.execute("addContainer", new Object[] { "c", ALL_TYPES });
            assertTrue(Arrays.asList((Object[]) admin.execute("status", new Object[0])).contains("container c: RUNNING"));
            // the client's schema is the one the server has
            String xml = (String) ((Object[]) admin.execute("getSchemaByHash", new Object[] { schema.getHash() }))[0];
            assertTrue(xml, xml.contains("<field name=\"bl\" type=\"blob\"/>"));
            try {
                // Changing i from int to long changes the hash, so no schema is found and the call
                // is refused.
                admin.execute("getSchemaByHash", new Object[] { new Schema(null, new Schema.Field("i",
                    CompleteDataType.forLong()), new Schema.Field("s", CompleteDataType.forString())).getHash() });
                fail("a schema of the wrong field type was found");
            } catch (XmlRpcException expected) {
            }

            Map<String, Schema> schemas = new HashMap<String, Schema>();
            // Each subscription's hash maps to the schema its tuples are read with; c.Out copies
            // In, so it uses the full schema.
            schemas.put(hash(client.subscribe("c.Out", "", "")), schema);
            // under a logical name of its own, with a filter
            String bigProps = client.subscribe("c.Big", "c.Mine", "s != \"skip\"");
            assertTrue(bigProps, bigProps.contains("c.Mine"));
            schemas.put(hash(bigProps), big);
            // the stream properties of a logical name are known to its connection alone
            byte[] mine = new byte[16];
            // Turns the hex hash back into 16 bytes, two hex digits per byte: substring(0, 2)
            // gives byte 0, and so on.
            for (int i = 0; i < 16; i++) {
                mine[i] = (byte) Integer.parseInt(hash(bigProps).substring(2 * i, 2 * i + 2), 16);
            }
            // callAs returns the raw HTTP answer, so success and refusal are told apart by whether
            // it contains <fault>.
            String answer = callAs(server, client.id, "getStreamPropertiesByHash", mine);
            assertTrue(answer, answer.contains("c.Mine") && !answer.contains("<fault>"));
            answer = callAs(server, "someone else", "getStreamPropertiesByHash", mine);
            assertTrue(answer, answer.contains("<fault>"));

            Tuple full = schema.createTuple();
            full.setField(0, 7);
            // 1L << 40 lies outside the int range, so the long field needs its full width.
            full.setField(1, 1L << 40);
            full.setField(2, 2.5);
            full.setField(3, true);
            // A non-ASCII character makes the string's byte length differ from its character
            // count.
            full.setField(4, "héllo");
            full.setField(5, Timestamp.msecs(Timestamp.TIMESTAMP, 1234567890123L));
            // a blob longer than the server reads at once
            byte[] blob = new byte[100001];
            for (int i = 0; i < blob.length; i++) {
                // 31 is odd, so i * 31 cut to a byte cycles through all 256 byte values.
                blob[i] = (byte) (i * 31);
            }
            full.setField(6, ByteArrayView.makeView(blob));
            // A list with a null element in the middle.
            full.setField(7, Arrays.asList(3, null, 5));
            Tuple inner = nested.createTuple();
            inner.setField(0, 9);
            inner.setField(1, "in");
            full.setField(8, inner);
            // nulls has every field null, so i > 5 does not hold and it reaches only c.Out.
            // skipped has i = 8 and s = "skip", so it enters Big but is dropped by c.Mine's
            // filter.
            Tuple nulls = schema.createTuple();
            Tuple skipped = schema.createTuple();
            skipped.setField(0, 8);
            skipped.setField(4, "skip");
            // All three reach c.Out, and only full (i = 7, s "héllo") passes c.Mine, so four
            // tuples are expected.
            client.call(enqueueRequest("c.In", full, nulls, skipped));

            // a buffer too small for the tuples waiting refuses the dequeue and keeps them
            ByteOrderedDataOutput small = request('D');
            small.writeInt(10000);
            // An 8-byte limit cannot hold the waiting batch, so the server refuses this dequeue.
            // The tuples stay queued for the next one.
            small.writeInt(8);
            String tooSmall = client.refused(small);
            assertTrue(tooSmall, tooSmall.startsWith("Dequeue buffer too small"));
            List<Tuple> got = new ArrayList<Tuple>();
            // Tuples may be spread over several dequeues, so batches are gathered until four have
            // arrived.
            while (got.size() < 4) {
                List<Tuple> batch = client.dequeue(10000, schemas);
                assertTrue("no tuples came", !batch.isEmpty());
                got.addAll(batch);
            }
            Tuple bigFull = big.createTuple();
            bigFull.setField(0, 7);
            bigFull.setField(1, "héllo");
            for (Tuple t : new Tuple[] { full, nulls, skipped, bigFull }) {
                // remove uses Tuple equality, so each expected tuple must arrive exactly once, in
                // any order across both subscriptions.
                assertTrue(t + " not in " + got, got.remove(t));
            }
            // dequeued counts the tuples delivered on this connection so far.
            assertTrue(connections(admin), connections(admin).contains(client.id
                + " tuple subscriptions=[c.Mine, c.Out] dequeued=4"));

            // subscribed again under its name, c.Mine takes the new filter; unsubscribed, nothing more
            client.subscribe("c.Big", "c.Mine", "i > 100");
            // With the new filter i > 100, full (i = 9) and over (i = 200) reach c.Out, and only
            // over passes to c.Mine, where it appears as bigFull (200, "héllo").
            full.setField(0, 9);
            bigFull.setField(0, 200);
            Tuple over = schema.createTuple();
            over.setField(0, 200);
            over.setField(4, "héllo");
            client.call(enqueueRequest("c.In", full, over));
            got.clear();
            while (got.size() < 3) {
                got.addAll(client.dequeue(10000, schemas));
            }
            for (Tuple t : new Tuple[] { full, over, bigFull }) {
                assertTrue(t + " not in " + got, got.remove(t));
            }
            // Request U drops the logical subscription c.Mine, so over now comes back once, on
            // c.Out, and a short dequeue then times out.
            client.call(request('U', "c.Mine"));
            client.call(enqueueRequest("c.In", over));
            assertEquals(Arrays.asList(over), client.dequeue(10000, schemas));
            assertTrue(client.dequeue(300, schemas).isEmpty());
            // 4 + 3 + 1 tuples have been delivered on this connection.
            assertTrue(connections(admin), connections(admin).contains(client.id
                + " tuple subscriptions=[c.Out] dequeued=8"));

            // the container goes away under a waiting client: its dequeue ends, closed
            client.send(client.dequeueRequest(0));
            awaitWaitingDequeue();
            admin.execute("removeContainer", new Object[] { "c" });
            // The ok reply's result byte is 2, a value other than 0 for tuples and 1 for a timeout
            // in dequeue.
            assertEquals(2, client.reply(true).get());
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 240000)
    public void refusedRequestsLeaveTheConnectionUpAndOneClientGoingAwayLeavesTheOthers() throws Exception {
        java.io.File app = java.io.File.createTempFile("plusone", ".ssql");
        java.nio.file.Files.write(app.toPath(), PLUS_ONE);
        // The file given to TestServer runs as the default container, which a and b use below.
        TestServer server = new TestServer(app.getPath());
        try (Client a = new Client(server); Client b = new Client(server)) {
            XmlRpcClient admin = server.client(null, null);
            // off refuses enqueues, while drop discards them but still answers ok.
            admin.execute("addContainer", new Object[] { "off", PLUS_ONE, "--enqueue", "DISABLED" });
            admin.execute("addContainer", new Object[] { "drop", PLUS_ONE, "--enqueue", "DROP_TUPLES" });
            Schema in = new Schema(null, new Schema.Field("a", CompleteDataType.forInt()));
            Map<String, Schema> schemas = new HashMap<String, Schema>();
            Schema out = new Schema(null, new Schema.Field("b", CompleteDataType.forInt()));
            Tuple one = in.createTuple();
            one.setInt(0, 1);

            schemas.put(hash(a.subscribe("default.Out", "", "")), out);
            assertEquals("Dequeue before any subscription", b.refused(b.dequeueRequest(100)));
            String msg = b.refused(enqueueRequest("default.Nope", one));
            assertEquals("No such stream: default.Nope", msg);
            msg = b.refused(enqueueRequest("default.Out", one));
            assertTrue(msg, msg.contains("Cannot enqueue to"));
            msg = b.refused(enqueueRequest("off.In", one));
            assertTrue(msg, msg.contains("off.In"));
            // drop.In answers ok although DROP_TUPLES keeps nothing, as the empty drop.Out
            // subscription shows later.
            b.call(enqueueRequest("drop.In", one));
            msg = b.refused(request('X'));
            // 'X' is byte 88, and the server reports unknown request codes by number.
            assertEquals("Unknown request 88", msg);
            // a string longer than the request
            ByteOrderedDataOutput cut = request('S');
            // The string claims 100 bytes but only one follows. The server must refuse the request
            // and keep the connection for the next one.
            cut.writeInt(100);
            cut.writeByte('d');
            b.refused(cut);
            // a request holding fewer tuples than it says, or more, enqueues none of them
            byte[] bytes = enqueueRequest("default.In", one, one).getExactBufferCopy();
            for (int count : new int[] { 3, 1, -1 }) {
                ByteOrderedDataOutput bad = new ByteOrderedDataOutput(64, ByteOrder.BIG_ENDIAN);
                bad.write(bytes, 0, bytes.length);
                // The count follows the request byte, the four-byte length of "default.In", its 10
                // bytes and the strategy and byte-order bytes: offset 1 + 4 + 10 + 2 = 17. Writing
                // 3, 1 or -1 there contradicts the two tuples present. The position is then set
                // back to the end so the whole request is sent.
                bad.setPosition(1 + 4 + "default.In".length() + 2);
                bad.writeInt(count);
                bad.setPosition(bytes.length);
                msg = b.refused(bad);
                assertTrue(msg, msg.contains("the request does not hold " + count + " tuples"));
            }
            // While default.X is bound to default.Out on this connection, the same logical name is
            // refused for default.In; U frees it again.
            b.subscribe("default.Out", "default.X", "");
            // withStrategy adds the capture strategy byte that subscribe would add, so only the
            // logical name clash is refused.
            msg = b.refused(withStrategy(request('S', "default.In", "default.X", "")));
            assertTrue(msg, msg.contains("default.X"));
            b.call(request('U', "default.X"));

            // a and b now both subscribe to default.Out, so the one tuple b enqueues (a = 1)
            // reaches each of them as b = 2.
            schemas.put(hash(b.subscribe("default.Out", "", "")), out);
            b.subscribe("drop.Out", "", "");
            b.call(enqueueRequest("default.In", one));
            for (Client c : new Client[] { a, b }) {
                List<Tuple> t = c.dequeue(10000, schemas);
                assertEquals(1, t.size());
                assertEquals(2, t.get(0).getInt(0));
            }
            String conns = connections(admin);
            assertTrue(conns, conns.contains(a.id + " tuple subscriptions=[default.Out] dequeued=1"));
            assertTrue(conns, conns.contains(b.id + " tuple subscriptions=[default.Out, drop.Out] dequeued=1"));

            // b goes away with tuples waiting for it and dequeues on their way
            Tuple[] many = new Tuple[50];
            for (int i = 0; i < many.length; i++) {
                many[i] = in.createTuple();
                many[i].setInt(0, i);
            }
            // b enqueues 50 tuples and sends two dequeues without reading their replies, then
            // closes; a must still receive all 50.
            b.call(enqueueRequest("default.In", many));
            b.send(b.dequeueRequest(0));
            b.send(b.dequeueRequest(0));
            b.close();
            int got = 0;
            while (got < many.length) {
                for (Tuple t : a.dequeue(10000, schemas)) {
                    // The output is input + 1, so a sees 1 to 50 in enqueue order.
                    assertEquals(got + 1, t.getInt(0));
                    got++;
                }
            }
            // The server drops a departed connection asynchronously, so the listing is polled for
            // up to 20 s. The client's dequeue handle must be gone as well.
            long end = System.currentTimeMillis() + 20000;
            while (connections(admin).contains(b.id) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(connections(admin), !connections(admin).contains(b.id));
            assertEquals(null, server.server.getNode().getDequeueHandle(
                new com.melnodor.sb.util.ByteString(b.id.getBytes(StandardCharsets.UTF_8))));

            // a request of no length ends that connection alone; a new client is served
            try (Client c = new Client(server)) {
                // A zero-length frame ends only this connection: the read sees end of stream or a
                // reset, while the other connections keep being served.
                c.out.writeInt(0);
                c.out.flush();
                try {
                    c.in.readInt();
                    fail("a request of no length was answered");
                } catch (EOFException | java.net.SocketException expected) {
                }
            }
            // two clients enqueue at once, one tuple a request
            List<Thread> senders = new ArrayList<Thread>();
            List<Throwable> failures = java.util.Collections.synchronizedList(new ArrayList<Throwable>());
            // Each thread owns its Client through try-with-resources and records failures in a
            // synchronized list; an exception on another thread would not fail the test by itself.
            for (int base : new int[] { 1000, 2000 }) {
                Client c = new Client(server);
                senders.add(new Thread(() -> {
                    try (Client sender = c) {
                        for (int i = 0; i < 100; i++) {
                            Tuple t = in.createTuple();
                            t.setInt(0, base + i);
                            sender.call(enqueueRequest("default.In", t));
                        }
                    } catch (Throwable t) {
                        failures.add(t);
                    }
                }));
            }
            for (Thread t : senders) {
                t.start();
            }
            // v / 1000 - 1 maps sender 1000 to next[0] and sender 2000 to next[1]. Since output is
            // input + 1, values start at 1001 and 2001, and each sender's tuples must stay in
            // order even when the two interleave.
            int[] next = { 1001, 2001 };
            for (got = 0; got < 200;) {
                List<Tuple> batch = a.dequeue(10000, schemas);
                assertTrue("tuples lost: " + Arrays.toString(next) + " " + failures, !batch.isEmpty());
                for (Tuple t : batch) {
                    int v = t.getInt(0);
                    assertEquals(next[v / 1000 - 1]++, v);
                    got++;
                }
            }
            for (Thread t : senders) {
                // Bounded joins keep a stuck sender from hanging past the test's own timeout.
                t.join(30000);
            }
            // Checked after the joins, so any sender failure is reported with its exception.
            assertEquals("[]", failures.toString());
            assertTrue(Arrays.asList((Object[]) admin.execute("status", new Object[0])).contains("container default: RUNNING"));

            // a client waiting for tuples that never come is told the server closed
            try (Client e = new Client(server)) {
                // drop.Out never carries tuples because drop.In discards them, so this dequeue
                // waits until the server stops.
                e.subscribe("drop.Out", "", "");
                e.send(e.dequeueRequest(0));
                awaitWaitingDequeue();
                server.stop();
                assertTrue("the server did not end", !server.thread.isAlive());
                // Either an ok reply with result 2 arrives or the socket is already closed; both
                // count as the client being told.
                try {
                    assertEquals(2, e.reply(true).get());
                } catch (EOFException | java.net.SocketException closed) {
                }
            }
        } finally {
            // This may run after the stop inside the try, so the test relies on a second stop
            // succeeding on an already stopped server.
            server.stop();
            app.delete();
        }
    }

    /**
     * Appends the capture strategy byte 0, the same one subscribe writes, to a request built by
     * request().
     */
    private static ByteOrderedDataOutput withStrategy(ByteOrderedDataOutput r) {
        r.writeByte(0);
        return r;
    }
}
