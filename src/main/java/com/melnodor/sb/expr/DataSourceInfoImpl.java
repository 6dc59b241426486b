/*
 * Describes a JDBC database and hands out connections through a small pool. getConnection reuses
 * the most recently returned valid connection, closing invalid ones on the way, and otherwise
 * opens a new one, recording every connection it opens. Returned connections go back onto the pool
 * stack while it holds fewer than four; beyond that they are closed and dropped from both lists.
 * Most tuning answers are fixed (no timeouts, reconnects or statement pooling); only the batch
 * settings and the vertica flag change after construction. The pool methods synchronize on the
 * instance, which guards both lists.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.util.Msg;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A JDBC data source: the driver, URL and connection properties of a database, and a pool of
 * the connections opened to it. Connections given back are kept for reuse (up to the pool
 * size); {@link #actuallyReleaseConnection} closes one for good.
 */
public class DataSourceInfoImpl implements DataSourceInfo {

    /**
     * Limit on idle connections kept for reuse; connections handed out are not counted against it.
     */
    private static final int POOL_SIZE = 4;

    private final String name;
    private final String uri;
    private final String driverClass;
    private final Properties properties;
    private final ClassLoader loader;
    /**
     * Used as a stack: push and pop both work at the head, so the last connection returned is the
     * first reused.
     */
    private final Deque<Connection> pool = new ArrayDeque<Connection>();
    /**
     * Every connection this object opened and has not closed, whether idle or in use;
     * getOpenConnections returns a copy.
     */
    private final List<Connection> open = new ArrayList<Connection>();
    private int batchSize;
    private long batchTimeout;
    private boolean vertica;

    /**
     * @param name the name the application uses for the data source
     * @param uri the JDBC URL
     * @param driverClass the JDBC driver class (null: found by DriverManager)
     * @param properties the connection properties (user, password, ...)
     * @param loader the class loader of the driver class
     */
    public DataSourceInfoImpl(String name, String uri, String driverClass, Properties properties, ClassLoader loader) {
        this.name = name;
        this.uri = uri;
        this.driverClass = driverClass;
        // A null properties argument becomes an empty Properties, so getProperties and the connect
        // calls never see null.
        this.properties = properties == null ? new Properties() : properties;
        this.loader = loader;
    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String getDriverClass() {
        return driverClass;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public long getQueryTimeoutMs() {
        return 0;
    }

    @Override
    public String getDataSourceName() {
        return name;
    }

    @Override
    public Integer getFetchSize() {
        return null;
    }

    @Override
    public boolean isVertica() {
        // True when set explicitly or when the URL has the jdbc:vertica: prefix; with a null URL
        // only the flag counts.
        return vertica || uri != null && uri.startsWith("jdbc:vertica:");
    }

    /**
     * @param vertica whether the statements run as for Vertica (the data source's type="vertica"),
     *            whatever the URL: the values are written into the SQL text
     */
    public void setVertica(boolean vertica) {
        this.vertica = vertica;
    }

    @Override
    public boolean shareConnections() {
        return false;
    }

    @Override
    public boolean poolConnections() {
        return true;
    }

    @Override
    public int getMaximumPooledConnections() {
        return POOL_SIZE;
    }

    @Override
    public int getMinimumPooledConnections() {
        return 0;
    }

    @Override
    public int getInitialPooledConnections() {
        return 0;
    }

    @Override
    public int getConnectionWaitTimeoutMilliseconds() {
        return 0;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public long getBatchTimeout() {
        return batchTimeout;
    }

    /**
     * @param size the rows an update runs in one batch (0: each tuple on its own)
     * @param timeoutMs how long a batch waits for more rows after its first (0: until full)
     */
    public void setBatch(int size, long timeoutMs) {
        // Negative arguments clamp to 0; for example, setBatch(-5, -1) stores 0 and 0.
        batchSize = Math.max(0, size);
        batchTimeout = Math.max(0L, timeoutMs);
    }

    @Override
    public List getRetrySQLStates() {
        return Collections.emptyList();
    }

    @Override
    public boolean isValid(Connection con) {
        try {
            // isValid(0) asks the driver with no time limit; any SQLException, including one from
            // isClosed, counts as invalid.
            return con != null && !con.isClosed() && con.isValid(0);
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public Map getZeroOverrides() {
        return Collections.emptyMap();
    }

    /**
     * Strings are bound as statement parameters, so they are not quoted; but for Vertica they are
     * written into the SQL text, which needs them quoted.
     */
    @Override
    public boolean quoteStrings() {
        return isVertica();
    }

    @Override
    public int storedProcReturnType() {
        return 0;
    }

    @Override
    public synchronized Connection getConnection() throws StreamBaseException {
        // Invalid pooled connections are closed and removed one by one until a valid one is found
        // or the pool is empty.
        while (!pool.isEmpty()) {
            Connection c = pool.pop();
            if (isValid(c)) {
                return c;
            }
            actuallyReleaseConnection(c);
        }
        try {
            Connection c;
            if (driverClass != null) {
                // asked directly: DriverManager refuses a driver of a loader its caller cannot see
                // (e.g. a jar of the configuration's java-vm section)
                Driver driver = (Driver) Class.forName(driverClass, true, loader).getDeclaredConstructor().newInstance();
                // Driver.connect returns null for a URL the driver does not accept; that case is
                // turned into an SQLException so it is reported like other connect failures.
                c = driver.connect(uri, properties);
                if (c == null) {
                    throw new SQLException(Msg.format("Driver {0} does not take the URL {1}", driverClass, uri));
                }
            } else {
                // Without a driver class, DriverManager picks a registered driver for the URL.
                c = DriverManager.getConnection(uri, properties);
            }
            // Only newly opened connections are added here; reused pooled ones are already listed.
            open.add(c);
            return c;
        } catch (ReflectiveOperationException | SQLException e) {
            // Reflection and SQL failures both surface as a StreamBaseException naming the data
            // source, with the original as cause.
            throw new StreamBaseException(Msg.format("Cannot connect to data source {0}: {1}", name, e.getMessage()), e);
        }
    }

    @Override
    public Connection getConnection(int isolationLevel) throws StreamBaseException {
        // The level is applied each time, whether the connection is new or reused from the pool.
        Connection c = getConnection();
        try {
            c.setTransactionIsolation(isolationLevel);
        } catch (SQLException e) {
            throw new StreamBaseException(e);
        }
        return c;
    }

    @Override
    public synchronized List<Connection> getOpenConnections() {
        return new ArrayList<Connection>(open);
    }

    /** Gives a connection back to the pool (closing it when the pool is full). */
    @Override
    public void releaseConnection(Connection con) {
        // Delegates so both names share the same synchronized pooling logic.
        returnConnectionToPool(con);
    }

    /** Gives a connection back to the pool (closing it when the pool is full). */
    public synchronized void returnConnectionToPool(Connection con) {
        if (con == null) {
            return;
        }
        // A connection is kept only if there is room and it still validates; for example, with
        // four idle already, a fifth returned one is closed.
        if (pool.size() < POOL_SIZE && isValid(con)) {
            pool.push(con);
        } else {
            actuallyReleaseConnection(con);
        }
    }

    /** Closes the connection. */
    @Override
    public synchronized void actuallyReleaseConnection(Connection con) {
        if (con == null) {
            return;
        }
        // It is removed from both lists before closing, so a failed close still leaves it
        // untracked; the failure is only logged.
        open.remove(con);
        pool.remove(con);
        try {
            con.close();
        } catch (SQLException e) {
            Msg.debug("closing a connection to {0}: {1}", name, e.getMessage());
        }
    }

    @Override
    public boolean isReconnectError(String sqlState) {
        // SQLSTATE class 08 is the standard connection-exception class, so for example 08001
        // counts as a reconnect error; null never does.
        return sqlState != null && sqlState.startsWith("08");
    }

    @Override
    public int numReconnectAttempts() {
        return 0;
    }

    @Override
    public int numTypecheckReconnectAttempts() {
        return 0;
    }

    @Override
    public long reconnectSleep() {
        return 0;
    }

    @Override
    public boolean canReconnect() {
        return false;
    }

    @Override
    public String getEncodedText() {
        // For example, name ds and URL jdbc:x:db give ds@jdbc:x:db.
        return name + "@" + uri;
    }

    @Override
    public long getIdleTimeout() {
        return 0;
    }

    @Override
    public boolean attemptTransactionIsolation() {
        return false;
    }

    @Override
    public Statement getStatement(Connection dbConnection) throws SQLException {
        return dbConnection.createStatement();
    }

    @Override
    public PreparedStatement getPreparedStatement(Connection dbConnection, String sqlText) throws SQLException {
        return dbConnection.prepareStatement(sqlText);
    }

    @Override
    public CallableStatement getCallableStatement(Connection dbconnection, String sqlText) throws SQLException {
        return dbconnection.prepareCall(sqlText);
    }

    @Override
    public void releaseStatement(Connection con, Statement stmt, String statementText) {
        // Closing errors are logged at debug level and swallowed, so releasing a statement never
        // throws SQLException.
        try {
            stmt.close();
        } catch (SQLException e) {
            Msg.debug("closing a statement of {0}: {1}", name, e.getMessage());
        }
    }

    @Override
    public boolean releaseIfPooled(Connection conn, Statement statement, String statementText) {
        releaseStatement(conn, statement, statementText);
        // Statements are not pooled: the statement is always closed, and false reports that
        // nothing was kept.
        return false;
    }
}
