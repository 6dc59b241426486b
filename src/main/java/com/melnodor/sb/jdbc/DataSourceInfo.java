package com.melnodor.sb.jdbc;

import com.melnodor.sb.StreamBaseException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Connection pooling APIs and parameters.
 */
public interface DataSourceInfo {
	/**
	 * Returns the JDBC URI.
	 */
	public String getURI();
	
	/**
	 * Returns any JDBC properties.
	 */
	public Properties getProperties();
	
	/**
	 * Returns the JDBC Driver string.
	 */
	public String getDriverClass();
	
	/**
	 * Returns the query timeout, in seconds.
	 */
	public int getTimeout();
	
	/**
	 * Returns the query timeout, in milliseconds.
	 */
	public long getQueryTimeoutMs();
	
	/**
	 * Returns the optional name associated with this DataSource.
	 */
	public String getDataSourceName();
	
	/**
	 * Returns the fetch size, if any.
	 */
	public Integer getFetchSize();
	
	/**
	 * Returns whether we are connecting to Vertica.
	 */
	public boolean isVertica();
	
	/**
	 * Returns whether the connections from this pool will be shared between concurrent transactions.
	 */
	public boolean shareConnections();

    /**
     * Returns whether connections are pooled.
     */
	public boolean poolConnections();

    /**
     * If pooling connections, returns the maximum the pool should have open
     */
	public int getMaximumPooledConnections();

    /**
     * If pooling connections, returns the number to keep alive and connected even when the adapter has no workers
     */
    public int getMinimumPooledConnections();

    /**
     * If shareConnections() is true, returns the number that the adapter should open when it first starts
     */
    public int getInitialPooledConnections();

    /**
     * If pooling connections, returns how long to wait, in milliseconds, for a free connection
     */
    public int getConnectionWaitTimeoutMilliseconds();

	/**
	 * Returns how many rows will be batched.
	 */
	public int getBatchSize();
	
	/**
	 * How long after a tuple is received to continue waiting for more
	 */
	public long getBatchTimeout();
	
	/**
	 * Raw List: the element type is not declared here, so callers cast each entry themselves.
	 */
	public List getRetrySQLStates();
	
	public boolean isValid(Connection con);

    /**
     * Defaults to false, so implementations that do not override this always report false.
     */
    default public boolean useRuntimeTransactionBoundary() {
    	return false;
    }

    /**
     * Raw Map: key and value types are not declared here, so callers cast what they read from it.
     */
    public Map getZeroOverrides();
	
	public boolean quoteStrings();
	
	public int storedProcReturnType();
	
	public Connection getConnection() throws StreamBaseException;
	
	/**
	 * Same as getConnection() but takes an isolation level to request; both report failure as
	 * StreamBaseException rather than SQLException.
	 */
	public Connection getConnection(int isolationLevel) throws StreamBaseException;
	
	/**
	 * Returns the connections currently open from this data source.
	 */
	public List<Connection> getOpenConnections();
	
	public void releaseConnection(Connection con);
	
	public void actuallyReleaseConnection(Connection con);

    /**
     * Defaults to doing nothing, so callers may invoke it on any implementation without checking
     * for support first.
     */
    default public void actuallyReleaseConnectionAtTransactionComplete(Connection con) {
    	//no-op default when not supported
	}

	/**
	 * Return whether connection errors with the passed SQLState can be 
	 * fixed with disconnection and reconnection.
	 */
	public boolean isReconnectError(String sqlState);
	
	/**
	 * Returns the number of times to retry after a 'bad' connection.  Should
	 * be at least 1 to retry after 'stale' or 'dead' connections, which should
	 * be thrown out instead of checked back in.
	 */
	public int numReconnectAttempts();
	
	/**
	 * count of typecheck retries before aborting
	 */
	public int numTypecheckReconnectAttempts();
	
	/**
	 * The amount of time to sleep between reconnect attempts.
	 */
	public long reconnectSleep();
	
	/**
	 * @return Whether this JDBCAdapter can reconnect.
	 */
	public boolean canReconnect();
	
	/**
	 * @return The encoding to be used in the JDBC connection.
	 */
	public String getEncodedText();

	/**
	 * @return The timeout to close connections after an idle period of time. Return 0
	 *         if none is to be used.
	 */
	public long getIdleTimeout();
	
	public boolean attemptTransactionIsolation();
	
	/**
	 * The statement factories take the connection explicitly and let SQLException through;
	 * statements they hand out are given back through releaseStatement or releaseIfPooled.
	 */
	public Statement getStatement(Connection dbConnection) throws SQLException;
	
	public PreparedStatement getPreparedStatement(Connection dbConnection, String sqlText) throws SQLException;
	
	public CallableStatement getCallableStatement(Connection dbconnection, String sqlText) throws SQLException;
		
	/**
	 * If the passed statement is a pooled statement, returns it to the pool
	 * without closing it
	 */
	public void releaseStatement(Connection con, Statement stmt, String statementText);
	/**
	 * Returns true if the passed connection is pooled, or false if not (and it
	 * had thus been closed)
	 */
	public boolean releaseIfPooled(Connection conn, Statement statement, String statementText);
}
