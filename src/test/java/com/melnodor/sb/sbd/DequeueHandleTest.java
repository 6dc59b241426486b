/*
 * Builds a one-map application from In (x int) to Out on a node, subscribes a dequeue handle to
 * Out, and puts three tuples on In by two routes. It then expects exactly three single-tuple
 * dequeues followed by a timeout. TestServer.runOnNode takes the application builder first and,
 * second, the check to run against the running node.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

/**
 * Client dequeue: the output queue that a running main module gives each dequeueable stream, the
 * subscriptions on it and the dequeue of the tuples the stream carries.
 */
public class DequeueHandleTest {

    @Test
    public void subscribedClientDequeuesTheTuplesOfAnOutputStream() {
        TestServer.runOnNode(b -> {
            BoxIr map = b.addMap();
            b.connect(b.addInputStream("In", s -> s.addField("x", DataType.INT)), map);
            b.connect(map, b.addOutputStream("Out"));
        }, node -> {
            DequeueHandle h = node.getOrCreateDequeueHandle(new ByteString("c1".getBytes()));
            try {
                // A path with no stream behind it must raise NoSuchComponentException; reaching
                // fail means the subscribe was accepted.
                h.subscribe(new Path("default.NoSuchStream"), new Path("default.NoSuchStream"), "",
                    CaptureTransformStrategy.RAW);
                fail("subscribed to a missing stream");
            } catch (NoSuchComponentException expected) {
            }
            assertNotNull(h.subscribe(new Path("default.Out"), new Path("default.Out"), "",
                CaptureTransformStrategy.RAW));

            // one tuple enqueued as a Tuple, two in the wire form (StreamBaseServer 'E')
            StreamInfo in = node.getContainerManager().getStreamInfo(new Path("default.In"),
                CaptureTransformStrategy.RAW);
            Schema schema = in.getProps().getSchema();
            Tuple first = schema.createTuple();
            first.setInt(0, 1);
            in.getEnqueuer().enqueue(first);
            // The bytes are written in the tuple's own byte order, and the reading buffer is given
            // the same order below, so both sides agree on the ints.
            ByteOrderedDataOutput bytes = new ByteOrderedDataOutput(64, first.getByteOrder());
            bytes.writeInt(0); // bytes before the tuples, as a request has
            for (int i = 2; i < 4; i++) {
                Tuple t = schema.createTuple();
                t.setInt(0, i);
                t.serialize(bytes);
            }
            // Wraps an exact copy of the written bytes, from offset 0 up to the write position.
            ChannelBuffer request = new ChannelBuffer(bytes.getExactBufferCopy(), 0, bytes.getPosition());
            request.order(first.getByteOrder());
            // Reading past the leading int leaves the buffer's remaining bytes as just the two
            // serialized tuples.
            request.getInt();
            // The slice covers those remaining bytes and is given the same byte order; the 2 tells
            // the enqueuer how many tuples the bytes hold.
            in.getEnqueuer().enqueue(request.slice(request.remaining()).order(first.getByteOrder()), 2);

            // The values 1, 2 and 3 must each come out as their own dequeue of one tuple from
            // default.Out.
            for (int i = 0; i < 3; i++) {
                DequeueContext ctxt = new DequeueContext(2000, 1 << 16);
                assertEquals(DequeueHandle.DequeueResult.GOOD, h.dequeue(ctxt));
                assertEquals("default.Out", ctxt.getStreamProperties().getPath().toString());
                assertEquals(1, ctxt.getNumTuples());
            }
            // A timeout on a fourth read, after a wait of 100, shows that no tuple was duplicated.
            assertEquals(DequeueHandle.DequeueResult.TIMEOUT, h.dequeue(new DequeueContext(100, 1 << 16)));
        });
    }
}
