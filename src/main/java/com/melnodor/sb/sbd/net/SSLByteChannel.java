/*
 * Adapts a server-mode SSLEngine to the ByteChannel interface over a connection's socket channel.
 * read pulls encrypted bytes into netIn, unwrapAll drives the handshake and decrypts into appIn,
 * and read then copies the clear bytes out. write first lets handshakeTasksAndWraps send any
 * pending handshake records, then wrap encrypts and writes through netOut. Between calls netIn is
 * in write mode and holds unconsumed partial records, appIn is in read mode and holds undelivered
 * clear bytes, and netOut is scratch space.
 */
package com.melnodor.sb.sbd.net;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * The server end of a TLS connection over a connection's non-blocking socket: reads give the
 * clear bytes the client sent, writes encrypt. The handshake is done as the client's first
 * bytes are read.
 */
public class SSLByteChannel implements ByteChannel {
    private final NetServer.Connection connection;
    private final SSLEngine engine;
    private ByteBuffer netIn;
    private ByteBuffer appIn;
    private ByteBuffer netOut;
    private boolean open = true;
    private boolean eof = false;

    private SSLByteChannel(NetServer.Connection connection, SSLEngine engine) {
        this.connection = connection;
        this.engine = engine;
        int net = engine.getSession().getPacketBufferSize();
        int app = engine.getSession().getApplicationBufferSize();
        netIn = ByteBuffer.allocate(net);
        appIn = ByteBuffer.allocate(app);
        appIn.flip();
        netOut = ByteBuffer.allocate(net);
    }

    /**
     * The TLS context of a secure communication profile. The key store of a profile is the one
     * the JSSE system properties give (javax.net.ssl.keyStore, keyStorePassword, keyStoreType);
     * its trust store likewise (javax.net.ssl.trustStore ...), the default one without it.
     *
     * @throws StreamBaseException if the profile has no key store
     */
    public static SSLContext getSSLContext(String profileName) throws Exception {
        String keyStore = System.getProperty("javax.net.ssl.keyStore");
        if (keyStore == null) {
            throw new StreamBaseException(Msg.format(
                "Secure communication profile {0}: no key store (javax.net.ssl.keyStore) is given", profileName));
        }
        // With no password property the store is opened with an empty password, and the same
        // password unlocks its keys.
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory fall back to the JVM's default trust store.
        tmf.init((KeyStore) null);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * @return the TLS channel of a newly accepted connection
     */
    public static SSLByteChannel getInstance(NetServer.Connection connection, SSLContext context) throws SSLException {
        SSLEngine engine = context.createSSLEngine();
        engine.setUseClientMode(false);
        // Beginning the handshake now leaves the engine waiting to unwrap the client's first
        // message, which the first read supplies.
        engine.beginHandshake();
        return new SSLByteChannel(connection, engine);
    }

    /**
     * @return true if clear bytes are read and not yet taken
     */
    public boolean haveData() {
        // Clear bytes can wait here after the socket is drained, so socket readiness alone does
        // not show whether read would return data.
        return appIn.hasRemaining();
    }

    @Override
    public synchronized int read(ByteBuffer dst) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        while (!appIn.hasRemaining()) {
            if (eof) {
                return -1;
            }
            // On a non-blocking socket this may read nothing; new bytes are appended after any
            // partial record left by the last call.
            int n = connection.channel().read(netIn);
            if (n < 0) {
                eof = true;
            }
            // Returns 0 when nothing arrived and nothing could be decrypted, so the caller waits
            // for more socket data instead of spinning; after end of stream it returns -1.
            if (!unwrapAll() && n <= 0 && !appIn.hasRemaining()) {
                return eof ? -1 : 0;
            }
        }
        int n = Math.min(dst.remaining(), appIn.remaining());
        // Copies through a limited duplicate so dst gets at most its free room: 300 clear bytes
        // into 100 free leave 200 for the next read.
        ByteBuffer slice = appIn.duplicate();
        slice.limit(slice.position() + n);
        dst.put(slice);
        appIn.position(appIn.position() + n);
        return n;
    }

    /**
     * Unwraps what netIn holds;
     * @return true if anything was consumed
     */
    private boolean unwrapAll() throws IOException {
        boolean progress = false;
        // netIn is filled in write mode and unwrapped in read mode; the compact in the finally
        // block keeps an incomplete record for the next call.
        netIn.flip();
        try {
            while (true) {
                // Delegated tasks and any handshake messages the engine needs sent are handled
                // before each unwrap.
                handshakeTasksAndWraps();
                if (!netIn.hasRemaining()) {
                    return progress;
                }
                // Compacting makes the new clear bytes land after the undelivered ones; the flip
                // in the finally block returns appIn to read mode.
                appIn.compact();
                SSLEngineResult r;
                try {
                    r = engine.unwrap(netIn, appIn);
                } finally {
                    appIn.flip();
                }
                switch (r.getStatus()) {
                case BUFFER_UNDERFLOW:
                    // An incomplete record that already fills netIn could never be completed, so
                    // netIn grows before waiting for more bytes.
                    if (netIn.limit() == netIn.capacity()) {
                        netIn = grow(netIn, engine.getSession().getPacketBufferSize(), true);
                    }
                    return progress;
                case BUFFER_OVERFLOW:
                    // Grows by one application buffer size, and the next pass repeats the unwrap.
                    appIn = growFlipped(appIn, engine.getSession().getApplicationBufferSize());
                    break;
                case CLOSED:
                    eof = true;
                    return true;
                default:
                    break;
                }
                progress |= r.bytesConsumed() > 0 || r.bytesProduced() > 0;
                // Nothing moved while the handshake still needs input, so only more socket bytes
                // can help.
                if (r.bytesConsumed() == 0 && r.bytesProduced() == 0
                        && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    return progress;
                }
            }
        } finally {
            netIn.compact();
        }
    }

    /** Runs the engine's tasks and sends what the handshake needs sent. */
    private void handshakeTasksAndWraps() throws IOException {
        while (true) {
            SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                // Tasks run in the calling thread, so a read, write or close can block on them.
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
            } else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                wrap(ByteBuffer.allocate(0));
            } else {
                return;
            }
        }
    }

    private void wrap(ByteBuffer src) throws IOException {
        // The body runs at least once, so an empty source still produces handshake or close
        // records.
        do {
            netOut.clear();
            SSLEngineResult r = engine.wrap(src, netOut);
            if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                netOut = ByteBuffer.allocate(netOut.capacity() * 2);
                continue;
            }
            netOut.flip();
            connection.writeFullyAsIs(netOut);
            if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                return;
            }
        } while (src.hasRemaining());
    }

    @Override
    public synchronized int write(ByteBuffer src) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        // Reports the whole source as written, since wrap loops until src is empty.
        int n = src.remaining();
        handshakeTasksAndWraps();
        wrap(src);
        return n;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public synchronized void close() throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        open = false;
        try {
            // closeOutbound makes the engine want to wrap a close_notify, which
            // handshakeTasksAndWraps sends; the socket is closed even if that fails.
            engine.closeOutbound();
            handshakeTasksAndWraps();
        } finally {
            connection.channel().close();
        }
    }

    /**
     * Expects b in read mode and returns the copy in read mode; a 16k buffer with a 16k minimum
     * grows to 32k.
     */
    private static ByteBuffer grow(ByteBuffer b, int min, boolean flipped) {
        ByteBuffer bigger = ByteBuffer.allocate(Math.max(min, b.capacity() * 2));
        bigger.put(b);
        bigger.flip();
        return bigger;
    }

    /**
     * Adds min to the capacity rather than doubling it; the buffer modes are the same as in grow.
     */
    private static ByteBuffer growFlipped(ByteBuffer b, int min) {
        ByteBuffer bigger = ByteBuffer.allocate(b.capacity() + min);
        bigger.put(b);
        bigger.flip();
        return bigger;
    }
}
