package com.melnodor.sb.sbd.net;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General pattern of a network server
 * 
 */
public abstract class NetServer implements Callable<Throwable> {
	private static final Logger logger = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());

	private final InetSocketAddress serverAddress;
	private final ExecutorService executor;
	/**
	 * Registry of open connections used as a set. Its own monitor is held wherever a done check or
	 * a snapshot must not interleave with an insert.
	 */
	private final ConcurrentHashMap<Connection, Connection> connections = new ConcurrentHashMap<Connection, Connection>();
	private final Object lock = new Object();
	private ServerSocketChannel serverSocket;
	/**
	 * The backlog is applied only at bind, so setServerSocketBacklog has an effect only before
	 * setupServerSocket runs.
	 */
	private int serverSocketBacklog = CompilerProperties.getInstance().HTTP_SERVER.SERVER_SOCKET_BACKLOG;
	private SelectorCache.Selector mainSelector;
	private SelectorCache selectorCache = new SelectorCache();
	// this is volatile so other threads see the effect of someone calling
	// done() on another thread
	private volatile boolean done = false;
	/**
	 * Guarded by lock so that close() runs its teardown only once.
	 */
	private boolean closed = false;
	private StateChangeListener stateChangeListener;
	/**
	 * Stays null unless a profile name is given. When it is set, every accepted connection gets an
	 * SSL channel.
	 */
	private SSLContext sslContext = null;

	public NetServer(final InetSocketAddress serverAddress,
			final ExecutorService executor,
			final StateChangeListener stateChangeListener) {
		this.serverAddress = serverAddress;
		this.executor = executor;
		this.stateChangeListener = stateChangeListener;
	}


	/**
	 * Subclasses that wish to enable SSL should override
	 * to return a valid communication profile name. 
	 * @return null or a valid SSL profile name recognized by SSLByteChannel 
	 * @throws StreamBaseException
	 */
	protected String getSecureCommunicationProfileName() throws StreamBaseException {
		return null;
	}
	
	/**
	 * Only sets the flag. The acceptor notices it at its next check, which comes within about one
	 * MAIN_SELECTOR_TIMEOUT.
	 */
	public void done() {
		done = true;
	}

	public boolean isDone() {
		return done;
	}

	public SocketAddress getServerAddress() {
		return serverAddress;
	}

	/**
	 * To be implemented by subclasses, intended usage:<br>
	 * <pre>
	 * {@code
	 * return new MyConnection(key);
	 * }
	 * </pre>
	 * 
	 * @param key the acceptor key of the server socket
	 * @return the new connection
	 * @throws IOException
	 */
	protected abstract Connection newConnection(final SelectionKey key)
			throws IOException;

	/**
	 * General pattern of accepting connections and executing them in the
	 * thread-pool
	 * 
	 * @return null on normal completion, otherwise the setup error
	 */
	public Throwable call() throws Exception {
		// SSL is set up before the socket is bound, so a bad profile never leaves a listening
		// port. Setup failures are returned rather than thrown, so they become the future's
		// result.
		try {
			setupSSLContext(getSecureCommunicationProfileName());
		} catch (Exception e) {
			logger.debug("Unable to setup the server's SSL context", e);
			return new StreamBaseException(Msg.format(
					"Unable to set up server on port {0,number,0} due to an SSL initialization error",
					serverAddress.getPort()), e);
		}
		try {
			setupServerSocket();
		} catch (IOException e) {
			logger.debug("Unable to setup server socket", e);
			return new StreamBaseException(Msg.format(
					"Unable to set up server on port {0,number,0}",
					serverAddress.getPort()), e);
		}
		logger.trace("Main acceptor loop: select");
		// The timed select lets the loop recheck done even when no client connects. Registrations
		// queued through register() are applied inside select().
		while (!isDone()) {
			try {
				int numKeys = mainSelector
						.select(CompilerProperties.getInstance().HTTP_SERVER.MAIN_SELECTOR_TIMEOUT);
				if (numKeys > 0) {
					Set<SelectionKey> keys = mainSelector.selectedKeys();
					if (logger.isTraceEnabled()) {
						logger.trace(
								"Main acceptor loop keys selected: {} total: {}",
								keys.size(), mainSelector.totalKeys());
					}
					Iterator<SelectionKey> it = keys.iterator();
					while (!isDone() && it.hasNext()) {
						// Note: Must not call any methods in this block without
						// catching CancelledKeyException. It cannot be assumed
						// that the key is valid
						SelectionKey key = it.next();
						// Selected keys stay in the set until removed. Without this, the same key
						// would be handled again after the next select.
						it.remove();
						if (key.isValid()) {
							try {
								if (key.isAcceptable()) {
									// newConnection accepts the socket, and with SSL the channel
									// is wrapped before its first read is registered. The read
									// registration only takes effect at the next select() on this
									// thread.
									Connection conn = newConnection(key);
									if (sslContext != null) {
										conn.sslInit(sslContext);
									}
									if (logger.isTraceEnabled()) {
										logger.trace("new Connection:{}",
												conn.channel.socket()
														.getRemoteSocketAddress());
									}
									mainSelector.register(conn.channel(),
											SelectionKey.OP_READ, conn);
								} else if (key.isReadable()) {
									// Read the attachment before cancelling, because cancel() also
									// clears it.
									Connection conn = (Connection) key
											.attachment();
									if (logger.isTraceEnabled()) {
										logger.trace(
												"Readable/Writable Connection: {}",
												conn);
									}
									// cancel the registration in the main
									// selector
									mainSelector.cancel(key);
									// make sure to do this before 
									// submitting the call to the executor
									// any exception here can cause this 
									// readable key to starve
									executor.submit(conn);
								}
							} catch (CancelledKeyException e) {
								// A key cancelled by another thread between isValid() and its use
								// is skipped, and the loop goes on to the next key.
								logger.debug(e.getMessage(), e);
							}
						}// else the key is invalid
					} // next key
				} // else no keys selected yet
			} catch (Exception e) {
				// Any other failure is logged and accepting continues; only done() ends the loop.
				logger.warn("Main acceptor has exception: {}",
						ErrorFormatter.format(e));
				logger.debug("Main acceptor has exception", e);
			}
		}
		logger.trace("Acceptor is done");
		return null; // Normal completion, no exception
	}

	/**
	 * Teardown runs once under lock. serverIsClosed is still called on every invocation, outside
	 * the lock.
	 */
	public void close() {
		synchronized (lock) {
			if (!closed) {
				closed = true;

				logger.trace("Acceptor closed");

				// This must precede the snapshot. A Connection being constructed either lands in
				// the snapshot or sees isDone() in the same monitor and closes itself.
				done(); // signal loops to break

				// Connections are closed outside the connections monitor. Each close() removes
				// itself from the already cleared map, which has no effect.
				List<Connection> tmp = new ArrayList<Connection>();
				synchronized (connections) {
					tmp.addAll(connections.values());
					connections.clear();
				}

				for (final Connection c : tmp) {
					c.close(Status.SHUTDOWN);
				}

				// Releasing first either pools the main selector with its keys cancelled or closes
				// it. selectorCache.close() below then closes everything pooled.
				if (mainSelector != null) {
					mainSelector.release();
				}

				Util.close(serverSocket);

				selectorCache.close();
			}
		}
		if (stateChangeListener != null) {
			stateChangeListener.serverIsClosed(this);
		}
	}

	public SelectorCache selectorCache() {
		return selectorCache;
	}

	/**
	 * The backlog must be set before this call because binding happens here. The channel is made
	 * non-blocking because a selector accepts only non-blocking channels. The accept registration
	 * is queued until the first select() in call().
	 */
	protected void setupServerSocket() throws IOException, StreamBaseException {
		serverSocket = ServerSocketChannel.open();
		logger.trace("setupServerSocket: ReuseAddress is {}", serverSocket
				.socket().getReuseAddress());
		serverSocket.socket().bind(serverAddress, serverSocketBacklog);

		serverSocket.configureBlocking(false);
		mainSelector = selectorCache.get();
		mainSelector.register(serverSocket, SelectionKey.OP_ACCEPT);

		// The listener is told only after bind succeeded, so the port is already accepting.
		if (stateChangeListener != null) {
			stateChangeListener.socketIsSetUp(this);
		}
	}

	protected int getServerSocketBacklog() {
		return serverSocketBacklog;
	}

	protected void setServerSocketBacklog(int socketBacklog) {
		this.serverSocketBacklog = socketBacklog;
	}

	/*
	 * Initialize the SSLContext for use with this server, if the server is
	 * configured to use SSL.
	 */
	private void setupSSLContext(String secureCommunicationProfileName) throws Exception {
		// A null or empty name means plain sockets, and sslContext stays null.
		if (secureCommunicationProfileName == null || secureCommunicationProfileName.length() == 0) {
			// Not using SSL.
			return;
		}

		sslContext = SSLByteChannel.getSSLContext(secureCommunicationProfileName);
	}
	
	protected SelectorCache.Selector mainSelector() {
		return mainSelector;
	}

	/**
	 * Abstract base connection class, intended to be overridden by subclasses
	 * that implement a connection.<br>
	 * <br>
	 * Please note that the {@link #call()} method is abstract so subclasses
	 * must implement it.
	 */
	public abstract class Connection implements Callable<Throwable> {
		private final SocketChannel channel;
		private final SocketAddress remoteAddress;
		private final SocketAddress localAddress;
		private final Object lock = new Object();
		private boolean closed = false;
		private Status status = Status.OK;
		private SSLByteChannel sslChannel = null;

		/**
		 * Accepts the pending socket. If the server is already done, the socket is closed at once
		 * with Status.OK, never tracked and never tuned.
		 */
		protected Connection(final SelectionKey acceptorKey) throws IOException {
			this.channel = ((ServerSocketChannel) acceptorKey.channel())
					.accept();
			this.channel.configureBlocking(false);
			remoteAddress = channel.socket().getRemoteSocketAddress();
			localAddress = channel.socket().getLocalSocketAddress();

			// Check and insert happen in one block, so close() cannot take its snapshot between
			// them and miss this connection.
			synchronized (connections) {
				if (NetServer.this.isDone()) {
					close(Status.OK);
					return;
				}
				connections.put(this, this);
			}

			if (ClientProperties.TCP_NODELAY) {
				logger.debug("Disabling Nagle for connection to {}",
						remoteAddress);
				channel.socket().setTcpNoDelay(true);
			}
		}

		public SocketChannel channel() {
			return channel;
		}

		/**
		 * Only the first call takes effect, and its status is what getStatus() reports. With SSL,
		 * the SSL channel is closed instead of the raw socket.
		 */
		public void close(final Status status) {
			synchronized (lock) {
				if (!closed) {
					this.status = status;
					if (sslChannel == null) {
						Util.close(channel);
					} else {
						sslClose();
					}
					closed = true;
					logger.trace("Close called: {}", remoteAddress);
					connections.remove(this);
				}
			}
		}

		public abstract Throwable call() throws Exception;

		public SocketAddress getRemoteAddress() {
			return remoteAddress;
		}

		public SocketAddress getLocalAddress() {
			return localAddress;
		}

		public Status getStatus() {
			return status;
		}

		@Override
		public String toString() {
			return remoteAddress.toString();
		}

		/**
		 * Write all of the content of the string to the channel
		 * 
		 * @param content
		 *            the input string, this is converted to a byte buffer using
		 *            the default encoding
		 * @throws IOException
		 */
		public void writeFully(final String content) throws IOException {
			// getBytes() uses the platform default charset, so the bytes sent depend on the JVM's
			// settings.
			ByteBuffer writeBuf = ByteBuffer.wrap(content.getBytes());
			writeFully(writeBuf);
		}

		/**
		 * Write all of the content of the buffer to the channel
		 * 
		 * @param writeBuf
		 *            the buffer contents to send. If there are remaining bytes
		 *            then a new select session is engaged
		 * @throws IOException
		 */
		public void writeFully(final ByteBuffer writeBuf) throws IOException {
			// bail out, we are already shutting down
			if (NetServer.this.isDone())
				return;

			// Reached only while the server runs; when done, nothing is written and no error is
			// raised. A selector is borrowed only for bytes left after the first direct write, and
			// is always handed back.
			if (writeBuf.hasRemaining()) {
				int bytesWritten = this.getWritableByteChannel().write(writeBuf);
				if (logger.isTraceEnabled()) {
					logger.trace("Wrote: {} bytes", bytesWritten);
				}
				if (writeBuf.hasRemaining()) {
					// engage select with a cached selector to write the rest
					SelectorCache.Selector selector = selectorCache().get();
					try {
						writeFully(writeBuf, selector);
					} finally {
						selector.release();
					}
				}
			}
		}

		protected void writeFully(final ByteBuffer writeBuf,
				final SelectorCache.Selector selector) throws ClosedChannelException,
				IOException {
			writeFully(writeBuf,selector,false);
		}

		/**
		 * Writes until the buffer is empty or the server is done. The selector is freshly
		 * borrowed, so this channel's key is its only one. With dataReadyForNetwork, bytes go to
		 * the socket and bypass SSL.
		 */
		private void writeFully(final ByteBuffer writeBuf,
				final SelectorCache.Selector selector, boolean dataReadyForNetwork)
				throws ClosedChannelException, IOException {

			selector.register(channel(), SelectionKey.OP_WRITE);
			// The timed select rechecks done, so shutdown ends a write stalled on a slow peer.
			while (writeBuf.hasRemaining() && !NetServer.this.isDone()) {
				int numKeys = selector
						.select(CompilerProperties.getInstance().HTTP_SERVER.WRITE_SELECT_TIMEOUT);
				if (numKeys > 0) {
					Set<SelectionKey> selectedKeys = selector.selectedKeys();
					if (logger.isTraceEnabled()) {
						logger.trace(
								"Connection writer loop keys selected: {}",
								selectedKeys.size());
					}
					for (final SelectionKey k : selectedKeys) {
						try {
							if (k.isValid() && k.isWritable()) {
								int bytesWritten = (getWritableByteChannel(k,dataReadyForNetwork))
										.write(writeBuf);
								if (logger.isTraceEnabled()) {
									logger.trace(
											"In select loop wrote: {} bytes",
											bytesWritten);
								}
							}
						} catch (CancelledKeyException ck) {
							logger.warn("Key already cancelled", ck);
						}
					}
					// Cleared so that a still-writable key is reported again on the next select.
					selectedKeys.clear();
				}
			}
		}
		
		/**
		 * Writes to the raw socket even on SSL connections, so the bytes go on the wire unchanged.
		 */
		void writeFullyAsIs(final ByteBuffer writeBuf) throws IOException, ClosedChannelException {
			logger.trace("writeFullyToChannel {}", writeBuf);
			int bytesWritten = channel().write(writeBuf);
			if (logger.isTraceEnabled()) {
				logger.trace("Wrote: {} bytes", bytesWritten);
			}
			if (writeBuf.hasRemaining()) {
				logger.trace("writeFullyAsIs bytes remaining {}",writeBuf);
				SelectorCache.Selector selector = selectorCache().get();
				try {
					writeFully(writeBuf, selector, true);
				} finally {
					selector.release();
				}
			}
		}
		
		/**
		 * Called by the acceptor before the first read is registered. The assert runs only with
		 * assertions enabled.
		 */
		private void sslInit(SSLContext sslContext) throws SSLException {
			assert sslContext != null;
			
			this.sslChannel = SSLByteChannel.getInstance(this, sslContext);
			
			logger.trace(
					"Created SSLReadableByteChannel instance for new connection");
		}
		
		/**
		 * An already closed channel is ignored and other errors are only logged, so close() always
		 * completes.
		 */
		private void sslClose() {
			try {
				sslChannel.close();
			} catch (ClosedChannelException ignored) {
			} catch (IOException e) {
				logger.debug("got exception on close",e);
			}
		}
		
		protected final ReadableByteChannel getReadableByteChannel() {
			return (sslChannel == null ? channel : sslChannel);
		}
		
		/**
		 * Use a key's channel if not using SSL, otherwise use the connection's SSL channel
		 * @param key the non-null active key
		 * @return the channel to read from
		 */
		protected final ReadableByteChannel getReadableByteChannel(SelectionKey key) {
			// With SSL the key's own channel is not used and must be this connection's; without
			// SSL the key's channel is read directly.
			ReadableByteChannel readableChannel;
			
			if (sslChannel == null) {
				readableChannel = (ReadableByteChannel) key.channel();
			} else {
				assert channel() == key.channel(): "call() channel mismatch";
				readableChannel = sslChannel;
			}
			
			return readableChannel;
		}
		
		/**
		 * Get the writable channel for writing data to clients.  For SSL,
		 * this is the Connection's SSLByteChannel instance unless the network
		 * channel is preferred.  Otherwise this is the SocketChannel from the
		 * SelectionKey passed in.
		 *
		 * @param key the non-null active key
		 * @param preferNetworkChannel return the SocketChannel if true 
		 * @return the channel to write to
		 */
		protected final WritableByteChannel getWritableByteChannel (SelectionKey key, boolean preferNetworkChannel) {
			WritableByteChannel writableChannel;
			
			
			// preferNetworkChannel bypasses SSL even when SSL is configured.
			if ((sslChannel == null) || preferNetworkChannel) {
				writableChannel = (WritableByteChannel) key.channel();
			} else {
				assert channel() == key.channel() : "call() channel mismatch";
				writableChannel = sslChannel;
			}
			return writableChannel;
		}
		
		/**
		 * Get the writable channel for writing data to clients.  For SSL,
		 * this will always be the Connection's SSLByteChannel instance.  For non-SSL,
		 * this will always be the SocketChannel.
		 * @return the channel to write to
		 */
		protected final WritableByteChannel getWritableByteChannel() {
			return (sslChannel == null ? channel : sslChannel);
		}
		
		/**
		 * A read buffer attached to the internal SSLByteChannel 
		 * may have clear bytes already available to be fetched even if the
		 * channel is not ready to be read. 
		 * @return true if and only if there are bytes in the SSL buffer to be fetched
		 */
		protected final boolean haveData() {
			// Without SSL there is no such buffer, so this is always false.
			return sslChannel != null?sslChannel.haveData():false;
		}
	}
	
	/**
	 * This interface is meant to be implemented by 
	 * protocol variants, to be used by a {@link Connection}
	 * instance. Users of this class need to implement a 
	 * number of methods:
	 * <ol>
	 * <li>{@link #read(ReadableByteChannel)} is used to read data from the client</li>
	 * <li>{@link #process(Connection)} will process the data and the protocol logic and 
	 * return the handler for the next message</li>
	 * </ol>
	 */
	public interface MessageHandler {
		/**
		 * Read the necessary bytes from the channel and report the number of bytes read.
		 * @param channel a readable channel for reading the bytes that will be read.
		 * @return the number of bytes read.
		 * @throws IOException
		 */
		int read(final ReadableByteChannel channel) throws IOException;
		/**
		 * This method provides a name for this message handler.
		 * This name is to be used for debugging and logging purposes.
		 * @return the name of this handler
		 */
		String getName();

	    boolean needMoreData();
		
		/**
		 * Process the available input, and return the implementation for the next message.
		 * @param conn the connection the input came from
		 * @return the handler for the next message
		 * @throws IOException
		 * @throws StreamBaseException
		 */
		MessageHandler process(final Connection conn) throws IOException, StreamBaseException;
		
		/**
		 * Attempts to shrink the currently allocated buffer if the impl
		 * maintained a buffer internally resizable if necessary for reads
		 */
		void shrink();
	
		/**
		 * Returns the current buffer size of this {@link MessageHandler}
		 */
		int getBufferSize();
	}

	/**
	 * The interface meant to be implemented by users to listen to 
	 * the life cycle of the NetServer class. 
	 */
	public interface StateChangeListener {
		/**
		 * Called from the thread running call(), after bind and before the first select.
		 */
		void socketIsSetUp(NetServer server);
		/**
		 * Called on every close() call, after the first teardown, outside the server's lock.
		 */
		void serverIsClosed(NetServer server);
	}
}
