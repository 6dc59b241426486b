/*
 * Speaks the binary tuple protocol to a live server over a raw socket. connect sends the protocol
 * magic, and the server's first reply, the connection id, must be read before any request. call
 * frames one request and reads one reply, failing on a non-zero status, so requests and replies
 * strictly alternate on the shared streams. The first test subscribes to the map's output,
 * enqueues two tuples and decodes the dequeued batches. The second checks an unknown stream,
 * stream properties by hash, and table metadata and truncation over XML-RPC.
 */
package com.melnodor.sb.sbd;

import static com.melnodor.sb.sbd.TestServer.request;
import static com.melnodor.sb.sbd.TestServer.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.Test;

/**
 * A client of a running server enqueues tuples on the input stream of an In -> Map -> Out
 * application and dequeues the Map's output from its subscription.
 */
public class TupleProtocolTest {
    /**
     * The dynamic variable last is set from field b of every tuple on In, so after "t1" and "t2"
     * it holds "t2".
     */
    private static final String APP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify><add>"
        + "<stream name=\"In\"><schema><field name=\"a\" type=\"int\"/><field name=\"b\" type=\"string\"/></schema></stream>"
        + "<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
        + "<target-list><item name=\"input\" selection=\"all\"/><expressions>"
        + "<change action=\"include\" field=\"c\"><![CDATA[a * 2]]></change></expressions></target-list></box>"
        + "<output-stream name=\"Out\"/><dynamic-variables><dynamic-variable name=\"last\" initial-expression=\"''\""
        + " setter-stream=\"In\" setter-expression=\"b\"/></dynamic-variables></add></modify>";

    /**
     * The streams of the socket that connect opens, shared by call, reply and enqueue and replaced
     * on each connect.
     */
    private DataOutputStream out;
    private DataInputStream in;

    /** Sends one request and returns the reply after its status, failing on an error reply. */
    private ByteBuffer call(ByteOrderedDataOutput request) throws Exception {
        // The frame is a big-endian int length, then only the first getPosition bytes of the
        // buffer, which may have spare capacity beyond the request.
        out.writeInt(request.getPosition());
        out.write(request.getBuffer(), 0, request.getPosition());
        out.flush();
        return reply();
    }

    private ByteBuffer reply() throws Exception {
        // A reply is an int length, then a body whose first byte is the status, 0 for success;
        // otherwise a length-prefixed message follows. The buffer returned is positioned just
        // after the status byte.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        ByteBuffer r = ByteBuffer.wrap(b);
        if (r.get() != 0) {
            throw new AssertionError(string(r));
        }
        return r;
    }

    /** Enqueues on default.In, in one request, the n tuples (int, string) (times * i, prefix + i), i = 1..n. */
    private void enqueue(String intField, String stringField, int n, int times, String prefix) throws Exception {
        // The field types, int then string, must match default.In so that the serialized tuples
        // lay out as the server expects.
        Schema schema = new Schema(null, new Schema.Field(intField, CompleteDataType.forInt()),
            new Schema.Field(stringField, CompleteDataType.forString()));
        ByteOrderedDataOutput enq = request('E', "default.In");
        // After the stream name come a capture strategy byte, a byte-order flag (0 for big-endian,
        // 1 otherwise) taken from the native order, and the tuple count. With n = 2, times = 10
        // and prefix "t" the tuples are (10, "t1") and (20, "t2").
        enq.writeByte(0); // FLATTEN
        enq.writeByte(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 0 : 1);
        enq.writeInt(n);
        for (int i = 1; i <= n; i++) {
            Tuple tuple = schema.createTuple();
            tuple.setInt(0, times * i);
            tuple.setString(1, prefix + i);
            tuple.serialize(enq);
        }
        // The reply body is ignored, but a rejected enqueue still fails through call.
        call(enq);
    }

    /** Opens a tuple connection to the server; the reply that gives the connection id is still to be read. */
    private Socket connect(TestServer server) throws Exception {
        // With a 30 s read timeout, a missing reply raises SocketTimeoutException instead of
        // hanging until the test's timeout.
        Socket socket = new Socket("127.0.0.1", server.port);
        socket.setSoTimeout(30000);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
        // The same port also answers XML-RPC; the magic written first marks this connection as a
        // tuple connection.
        out.write(StreamBaseServer.TUPLE_PROTOCOL_MAGIC);
        return socket;
    }

    @Test(timeout = 240000)
    public void enqueuedTuplesComeOutOfTheMap() throws Exception {
        File app = File.createTempFile("mapapp", ".sbapp");
        Files.write(app.toPath(), APP.getBytes(StandardCharsets.UTF_8));
        TestServer server = new TestServer(app.getPath());
        try (Socket socket = connect(server)) {
            String id = string(reply());
            assertTrue(id, id.startsWith("/127.0.0.1:"));

            // A subscribe request carries the stream name, two empty strings and the FLATTEN byte,
            // and the reply body is the stream's properties XML, with its name and hash.
            ByteOrderedDataOutput sub = request('S', "default.Out", "", "");
            sub.writeByte(0); // FLATTEN
            String props = string(call(sub));
            assertTrue(props, props.contains("name=\"default.Out\""));

            enqueue("a", "b", 2, 10, "t");

            Schema outSchema = new Schema(null, new Schema.Field("a", CompleteDataType.forInt()),
                new Schema.Field("b", CompleteDataType.forString()), new Schema.Field("c", CompleteDataType.forInt()));
            // One dequeue may return fewer than both tuples, so got counts across batches until
            // both have come.
            int got = 0;
            while (got < 2) {
                ByteOrderedDataOutput deq = request('D');
                deq.writeInt(10000);
                deq.writeInt(65536);
                ByteBuffer r = call(deq);
                // The body after the status is a result byte, an order byte (0 big-endian, else
                // little), one byte left unread, the 16-byte stream hash, the tuple count, an int
                // left unused, then the tuples back to back. The position after the three bytes
                // plus the 4-byte frame length must equal the hash offset, which is counted from
                // the frame's start.
                assertEquals("dequeue result", 0, r.get());
                ByteOrder order = r.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
                r.get();
                assertEquals(DequeueHandle.DEQUEUE_STREAMHASH_OFFSET, 4 + r.position());
                byte[] hash = new byte[16];
                r.get(hash);
                // The hash in hex must equal the subscription's hash attribute, which ties the
                // batch to default.Out.
                assertTrue(props, props.contains("hash=\"" + Util.toHexString(hash) + "\""));
                int n = r.getInt();
                r.getInt();
                // The tuples are copied from the position to the limit, so ReadOnlyTupleRep
                // offsets start at 0.
                byte[] data = Arrays.copyOfRange(r.array(), r.position(), r.limit());
                int pos = 0;
                for (int i = 0; i < n; i++, got++) {
                    Tuple tuple = new ReadOnlyTupleRep(outSchema, data, pos, order);
                    // got counts over all batches, so tuple k = got + 1 has a = 10k, b = "t" + k
                    // and c = 20k from a * 2; the second is (20, "t2", 40).
                    assertEquals(10 * (got + 1), tuple.getInt(0));
                    assertEquals("t" + (got + 1), tuple.getString(1));
                    assertEquals(20 * (got + 1), tuple.getInt(2));
                    pos += tuple.getTupleLength();
                }
                // Every byte must belong to a tuple: nothing is left after the last one.
                assertEquals(data.length, pos);
            }

            // This server runs the empty configuration, and these calls carry no credentials.
            XmlRpcClient xmlrpc = server.client(null, null);
            // Resolves the hash of the locally built output schema, so that schema must match the
            // server's, including c.
            String schemaXml = (String) ((Object[]) xmlrpc.execute("getSchemaByHash", new Object[] { outSchema.getHash() }))[0];
            assertTrue(schemaXml, schemaXml.contains("<field name=\"c\" type=\"int\"/>"));
            // the dynamic variable set from the input stream holds the last tuple's value
            Object[] dynvars = (Object[]) xmlrpc.execute("getDynamicVariables", new Object[] { "default" });
            byte[] dynvar = java.util.Base64.getMimeDecoder().decode((String) dynvars[0]);
            assertEquals("t2", new ReadOnlyTupleRep(new Schema(null, new Schema.Field("last", CompleteDataType.forString())),
                dynvar, 0, ByteOrder.nativeOrder()).getString(0));
            String conns = (String) ((Object[]) xmlrpc.execute("listConnections", new Object[0]))[0];
            // This connection's line records its one subscription and the two tuples dequeued.
            assertTrue(conns, conns.contains(id + " tuple subscriptions=[default.Out] dequeued=2"));
        } finally {
            server.stop();
            app.delete();
        }
    }

    @Test(timeout = 240000)
    public void tablesStreamPropertiesAndUnknownStreams() throws Exception {
        // A StreamSQL application that inserts every tuple from In into T, keyed by a hash on k,
        // and also passes it on to Out.
        File app = File.createTempFile("tableapp", ".ssql");
        Files.write(app.toPath(), ("CREATE INPUT STREAM In (k int, v string);\n"
            + "CREATE MEMORY TABLE T (k int, v string, PRIMARY KEY(k) USING HASH);\n"
            + "INSERT INTO T SELECT * FROM In;\n"
            + "CREATE OUTPUT STREAM Out AS SELECT * FROM In;\n").getBytes(StandardCharsets.UTF_8));
        TestServer server = new TestServer(app.getPath());
        try (Socket socket = connect(server)) {
            // The connection id reply is read and dropped.
            reply();

            ByteOrderedDataOutput bad = request('S', "default.Nope", "", "");
            bad.writeByte(0);
            try {
                // An unknown stream gets a non-zero status, which reply turns into an
                // AssertionError. IllegalStateException is not one, so it escapes the catch if the
                // subscribe succeeds.
                call(bad);
                throw new IllegalStateException("an unknown stream was subscribed");
            } catch (AssertionError e) {
                assertEquals("No such stream: default.Nope", e.getMessage());
            }

            ByteOrderedDataOutput sub = request('S', "default.Out", "", "");
            sub.writeByte(0);
            String props = string(call(sub));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("hash=\"([0-9A-Fa-f]+)\"").matcher(props);
            assertTrue(props, m.find());
            // Two hex digits per byte: "0A1F" becomes {0x0A, 0x1F}.
            byte[] hash = new byte[m.group(1).length() / 2];
            for (int i = 0; i < hash.length; i++) {
                hash[i] = (byte) Integer.parseInt(m.group(1).substring(2 * i, 2 * i + 2), 16);
            }

            // The keys 1, 2 and 3 are distinct, so T ends with three rows.
            enqueue("k", "v", 3, 1, "v");

            XmlRpcClient xmlrpc = server.client(null, null);
            String streamProps = (String) ((Object[]) xmlrpc.execute("getStreamPropertiesByHash", new Object[] { hash }))[0];
            assertTrue(streamProps, streamProps.contains("default.Out"));

            Object[] meta = (Object[]) xmlrpc.execute("getTableMetadata", new Object[] { "default.T" });
            assertTrue(Arrays.toString(meta), ((String) meta[0]).contains("RowCount=3,"));
            // truncateTable answers an empty array on success and a one-element message for an
            // unknown table.
            assertEquals(0, ((Object[]) xmlrpc.execute("truncateTable", new Object[] { "default.T" })).length);
            meta = (Object[]) xmlrpc.execute("getTableMetadata", new Object[] { "default.T" });
            assertTrue(Arrays.toString(meta), ((String) meta[0]).contains("RowCount=0,"));
            assertEquals(Arrays.asList("Table default.Nope not found"),
                Arrays.asList((Object[]) xmlrpc.execute("truncateTable", new Object[] { "default.Nope" })));
        } finally {
            server.stop();
            app.delete();
        }
    }
}
