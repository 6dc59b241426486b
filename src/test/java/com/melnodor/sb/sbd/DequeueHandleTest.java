package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import org.junit.Test;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.builder.SimpleServer;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.util.ByteArrayUtils;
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
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        EventFlowApplicationBuilder.runModuleOnServer(b -> {
            BoxIr map = b.addMap();
            b.connect(b.addInputStream("In", s -> s.addField("x", DataType.INT)), map);
            b.connect(map, b.addOutputStream("Out"));
        }, server -> {
            try {
                StreamBaseNode node = node(server);
                DequeueHandle h = node.getOrCreateDequeueHandle(new ByteString("c1".getBytes()));
                try {
                    h.subscribe(new Path("default.NoSuchStream"), new Path("default.NoSuchStream"), "",
                        CaptureTransformStrategy.RAW);
                    fail("subscribed to a missing stream");
                } catch (NoSuchComponentException expected) {
                }
                assertNotNull(h.subscribe(new Path("default.Out"), new Path("default.Out"), "",
                    CaptureTransformStrategy.RAW));

                // the tuples the Out stream carries, as its writer hands them on
                MainModule mm = node.getContainerManager().getContainer("default").getModule();
                StreamTarget out = mm.newStreamHandler("Out", true);
                Schema schema = mm.getMetaData().getStream("Out", CaptureTransformStrategy.RAW).getProps().getSchema();
                Lock lock = mm.getParallelRoot().getLock();
                for (int i = 0; i < 2; i++) {
                    Tuple t = schema.createTuple();
                    t.setInt(0, i);
                    ByteOrderedDataOutput bytes = new ByteOrderedDataOutput(64, t.getByteOrder());
                    t.serialize(bytes);
                    DataClassBase dc = out.newDataClass();
                    dc.populateFromBytes(bytes.getBuffer(), ByteArrayUtils.get(t.getByteOrder()), 0, mm.getEnv());
                    lock.lock();
                    try {
                        out.enqueue(dc);
                    } finally {
                        lock.unlock();
                    }
                }

                for (int i = 0; i < 2; i++) {
                    DequeueContext ctxt = new DequeueContext(2000, 1 << 16);
                    assertEquals(DequeueHandle.DequeueResult.GOOD, h.dequeue(ctxt));
                    assertEquals("default.Out", ctxt.getStreamProperties().getPath().toString());
                    assertEquals(1, ctxt.getNumTuples());
                }
                assertEquals(DequeueHandle.DequeueResult.TIMEOUT, h.dequeue(new DequeueContext(100, 1 << 16)));
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    private static StreamBaseNode node(SimpleServer server) throws ReflectiveOperationException {
        Field f = SimpleServer.class.getDeclaredField("server");
        f.setAccessible(true);
        return ((StreamBaseServer) f.get(server)).getNode();
    }
}
