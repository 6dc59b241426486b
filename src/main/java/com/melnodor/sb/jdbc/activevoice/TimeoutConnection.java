/*
 * Holds one data source connection. When the idle timeout is positive and pooling is off, it also
 * runs a background thread that releases the connection once no getConnection call has happened
 * for that timeout. getAutoCommit, commit and rollback go through getConnection, so they also
 * reset the idle clock.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.util.Util;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for a connection to a DataSource that is closed after an idle timeout.
 *
 */
public class TimeoutConnection {

    private static final Logger _LOGGER = LoggerFactory.getLogger(TimeoutConnection.class);

    private volatile Connection conn;
    private final String dataSourceName;
    private TimeoutThread timeoutThread;
    private final DataSourceInfo info;

    public TimeoutConnection(DataSourceInfo info) throws StreamBaseException {
        conn = info.getConnection();
        dataSourceName = info.getDataSourceName();
        this.info = info;
        // Without the thread, the connection is kept until close is called.
        if (info.getIdleTimeout() > 0L && !info.poolConnections()) {
            timeoutThread = new TimeoutThread(info.getIdleTimeout(), info.getDataSourceName());
            timeoutThread.start();
        }
    }

    public Connection getConnection() {
        if (timeoutThread != null) {
            timeoutThread.accessConnetion();
        }
        return conn;
    }

    public boolean isClosed() {
        // conn becomes null once closeImpl releases it, for example after an idle timeout.
        return conn == null || !info.isValid(conn);
    }

    public boolean getAutoCommit() throws SQLException {
        return getConnection().getAutoCommit();
    }

    public void commit() throws SQLException {
        getConnection().commit();
    }

    public void rollback() throws SQLException {
        getConnection().rollback();
    }

    public void close() {
        // When the thread exists, the release happens only in its finally block; close just
        // signals it.
        if (timeoutThread != null) {
            timeoutThread.done();
        } else {
            closeImpl();
        }
    }

    private void closeImpl() {
        info.actuallyReleaseConnection(conn);
        conn = null;
        _LOGGER.debug("Connection closed {}", dataSourceName);
    }

    private class TimeoutThread extends Thread {

        private final long timeout;
        private volatile long lastAccessTime;
        private boolean done = false;

        public TimeoutThread(long timeout, String dbSource) {
            super(dbSource + "_TimeoutThread");
            this.timeout = timeout;
            this.lastAccessTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            try {
                while (!done) {
                    long now = System.currentTimeMillis();
                    long delta = now - lastAccessTime;
                    // Example: with a timeout of 30000 ms and the last access 10000 ms ago, the
                    // thread waits 20000 ms and checks again, since an access in between moves
                    // lastAccessTime forward.
                    if (delta < timeout) {
                        Util.wait(this, (timeout - delta));
                        continue;
                    } else {
                        if (_LOGGER.isDebugEnabled())
                            _LOGGER.debug("Connection timed out after {} ms", delta);
                        done = true;
                    }
                }
            } finally {
                // The connection is released however the loop ends, after which getConnection
                // returns null.
                closeImpl();
            }
        }

        public void accessConnetion() {
            lastAccessTime = System.currentTimeMillis();
        }

        /**
         * Wakes the waiting loop so that it sees done and releases the connection without waiting
         * out the timeout.
         */
        public void done() {
            this.done = true;
            Util.notify(this);
        }
    }
}
