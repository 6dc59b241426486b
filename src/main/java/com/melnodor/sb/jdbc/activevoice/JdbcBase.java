/*
 * Keeps one lazily opened connection per operator instance, with a prepared statement and a plain
 * statement cached on it. Each input tuple goes through ensureConnection, binding, execution,
 * commit and output. Subclasses supply execute and produceOutputs, and the generated class
 * supplies the call* callbacks. closeConnection clears the connection and both statements
 * together, so any SQL or StreamBase failure in run discards all three and the next tuple starts
 * fresh. Connections are opened with auto-commit off and committed after every statement.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime base of the class generated for each JDBC operator: holds the connection to the data
 * source and the statement, and runs the statement once per input tuple. The generated subclass
 * binds the tuple's values (callSetStatement), emits the output (callPushResultsDownstream,
 * callPushNullOutput) and reports errors (callHandleError).
 * <p>
 * The generated code calls the module's own methods (getEnv, getPath, reportError,
 * getParallelRoot) unqualified from this class, so no method of those names may be declared here.
 */
public abstract class JdbcBase {

    private static final Logger _LOGGER = LoggerFactory.getLogger(JdbcBase.class);

    /**
     * Not final, because setSql replaces it; getPreparedStatement and closeConnection use whatever
     * value it holds at the time.
     */
    private String sql;
    private final DataSourceInfo dataSourceInfo;
    private final boolean useCallableStatements;
    private final boolean usePrepareCall;
    private final int queryTimeoutMs;

    /**
     * Null while no connection is open; only ensureConnection sets it, and only after
     * initConnection succeeds.
     */
    private TimeoutConnection connection;
    /**
     * Cached per connection; closeConnection sets both statements back to null.
     */
    private PreparedStatement preparedStatement;
    private Statement statement;

    /**
     * @param runtimeEnv the environment of the application (the data source was taken from it)
     * @param sql the SQL of the statement
     * @param dataSourceInfo the data source the statement runs against
     * @param useCallableStatements whether the statement is a stored procedure call, run with
     *            execute()
     * @param usePrepareCall whether the statement is prepared with prepareCall
     * @param originalDataSourceEncoding the encoded text of the data source the operator was
     *            typechecked against
     * @param queryTimeoutMs the timeout of the statement in milliseconds, 0 for none
     */
    public JdbcBase(RuntimeEnv runtimeEnv, String sql, DataSourceInfo dataSourceInfo, boolean useCallableStatements,
            boolean usePrepareCall, String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {
        // A missing data source fails construction of the operator rather than its first tuple.
        if (dataSourceInfo == null) {
            throw new StreamBaseException(Msg.format("No data source for the SQL statement \"{0}\"", sql));
        }
        this.sql = sql;
        this.dataSourceInfo = dataSourceInfo;
        this.useCallableStatements = useCallableStatements;
        this.usePrepareCall = usePrepareCall;
        this.queryTimeoutMs = queryTimeoutMs;
        // A changed data source only logs a warning; the operator still runs against the current
        // one.
        if (originalDataSourceEncoding != null && !originalDataSourceEncoding.equals(dataSourceInfo.getEncodedText())) {
            // the result set schema was read from the data source as it was configured then
            _LOGGER.warn("Data source {} has changed since the application was typechecked ({} now {})",
                    dataSourceInfo.getDataSourceName(), originalDataSourceEncoding, dataSourceInfo.getEncodedText());
        }
    }

    /**
     * Runs the statement for one input tuple. A failure closes the connection (the next tuple
     * opens a new one) and is thrown as an EvalException.
     */
    public void run(DataClassBase input) throws EvalException {
        try {
            // Called for every tuple, so a connection lost or closed since the last tuple is
            // replaced first.
            ensureConnection();
            process(input);
        } catch (EvalException e) {
            // a failure of the generated code (an expression): the connection stays
            throw e;
        } catch (SQLException | StreamBaseException e) {
            // Rolls back and closes; the thrown message names the data source.
            closeConnection(true);
            throw toEvalException(e);
        }
    }

    /**
     * Binds the values of the tuple, executes the statement, commits and emits the output.
     */
    protected void process(DataClassBase input) throws SQLException, StreamBaseException {
        // Commit comes after execute and before produceOutputs, so if produceOutputs throws an
        // SQLException, the rollback in run has nothing left to undo.
        callSetStatement(input);
        execute();
        commit();
        produceOutputs(input);
    }

    /** Executes the statement, its values bound. */
    protected abstract void execute() throws SQLException, StreamBaseException;

    /** Emits the output of the statement just executed for the input tuple. */
    protected abstract void produceOutputs(DataClassBase input) throws SQLException, EvalException;

    /** Binds the values of the input tuple to the statement (generated). */
    public abstract void callSetStatement(DataClassBase input) throws EvalException;

    /** Emits the output for a statement that returned no rows (generated). */
    public abstract void callPushNullOutput(DataClassBase input) throws EvalException;

    /** Reports an error that no caller receives, e.g. of a batch run later (generated). */
    public abstract void callHandleError(EvalException e);

    /**
     * Commits the work of the statement unless the connection commits by itself.
     */
    protected void commit() throws SQLException {
        // Skipped when no connection is open or it is in auto-commit mode, for example when a
        // subclass's initConnection leaves auto-commit on.
        if (connection != null && connection.getConnection() != null && !connection.getAutoCommit()) {
            connection.commit();
        }
    }

    /**
     * Sets up a newly opened connection: the base commits explicitly after each statement.
     */
    protected void initConnection(Connection connection) throws SQLException {
        // Can be overridden; commit() follows whatever auto-commit state is left here.
        connection.setAutoCommit(false);
    }

    /**
     * Opens the connection if there is none, or replaces one that was closed (e.g. after an idle
     * timeout) or is no longer valid.
     */
    protected void ensureConnection() throws SQLException, StreamBaseException {
        if (connection != null && !connection.isClosed()) {
            return;
        }
        // Drops any closed connection and its cached statements, without a rollback, before
        // opening another.
        closeConnection(false);
        TimeoutConnection newConnection = new TimeoutConnection(dataSourceInfo);
        // If setup fails, the new connection is closed and the field stays null, so the next tuple
        // tries again.
        try {
            initConnection(newConnection.getConnection());
        } catch (SQLException e) {
            newConnection.close();
            throw e;
        }
        connection = newConnection;
        _LOGGER.debug("Connected to data source {}", dataSourceInfo.getDataSourceName());
    }

    /**
     * @return the open connection (opened if there is none)
     */
    protected Connection getConnection() throws SQLException, StreamBaseException {
        // Only a null connection is opened here; a closed but non-null one is returned as it is,
        // and ensureConnection in run replaces it first.
        if (connection == null) {
            ensureConnection();
        }
        return connection.getConnection();
    }

    /**
     * @return the statement prepared from the SQL on the current connection, the same until the
     *         connection is closed
     */
    public PreparedStatement getPreparedStatement() throws SQLException, StreamBaseException {
        if (preparedStatement == null) {
            Connection conn = getConnection();
            // usePrepareCall picks a callable statement, which registerOutParameter and
            // getCallableResultSet rely on in their casts; the timeout is set once, when the
            // statement is created.
            PreparedStatement stmt = usePrepareCall ? dataSourceInfo.getCallableStatement(conn, sql)
                    : dataSourceInfo.getPreparedStatement(conn, sql);
            setQueryTimeout(stmt);
            preparedStatement = stmt;
        }
        return preparedStatement;
    }

    /**
     * @return a plain statement on the current connection, for SQL given as text to execute
     */
    public Statement getStatement() throws StreamBaseException, SQLException {
        if (statement == null) {
            Statement stmt = dataSourceInfo.getStatement(getConnection());
            setQueryTimeout(stmt);
            statement = stmt;
        }
        return statement;
    }

    private void setQueryTimeout(Statement stmt) throws SQLException {
        // For example, 1500 ms gives (1500+999)/1000 = 2 s and 1 ms gives 1 s; 0 leaves the
        // statement's own setting.
        if (queryTimeoutMs > 0) {
            // JDBC counts whole seconds; round up so that a short timeout is not "none"
            stmt.setQueryTimeout((queryTimeoutMs + 999) / 1000);
        }
    }

    /**
     * Registers the result of <code>{? = call ...}</code> at the given parameter index, with the
     * SQL type the data source gives for stored procedure results.
     */
    public void registerOutParameter(int outputColumn) throws SQLException, StreamBaseException {
        // A type of 0 is replaced by Types.OTHER; the cast needs a statement built with
        // prepareCall, or it throws ClassCastException.
        int type = dataSourceInfo.storedProcReturnType();
        ((CallableStatement) getPreparedStatement()).registerOutParameter(outputColumn, type == 0 ? Types.OTHER : type);
    }

    /**
     * @return the result set returned by the stored procedure in the given parameter
     */
    protected ResultSet getCallableResultSet(int outputColumn) throws SQLException, StreamBaseException {
        // Read after execute; a null result is returned as null, and any result that is not a
        // ResultSet fails with its class named.
        Object result = ((CallableStatement) getPreparedStatement()).getObject(outputColumn);
        if (result != null && !(result instanceof ResultSet)) {
            throw new StreamBaseException(Msg.format("The result of the stored procedure is not a result set but {0}",
                    result.getClass().getName()));
        }
        return (ResultSet) result;
    }

    /**
     * Closes the statements and the connection; with a failure pending, uncommitted work is rolled
     * back first.
     */
    protected void closeConnection(boolean rollback) {
        // The field is cleared first, so ensureConnection sees no connection afterwards even if a
        // release below throws.
        TimeoutConnection conn = connection;
        connection = null;
        // Statements are released through the data source only while the underlying connection
        // exists; otherwise their references are simply dropped below.
        if (conn != null && conn.getConnection() != null) {
            Connection c = conn.getConnection();
            if (preparedStatement != null) {
                dataSourceInfo.releaseStatement(c, preparedStatement, sql);
            }
            if (statement != null) {
                dataSourceInfo.releaseStatement(c, statement, sql);
            }
            // A failed rollback is logged at debug level and swallowed, so the statements and the
            // connection are still closed.
            if (rollback) {
                try {
                    if (!c.getAutoCommit()) {
                        c.rollback();
                    }
                } catch (SQLException e) {
                    _LOGGER.debug("Rollback failed on data source {}", dataSourceInfo.getDataSourceName(), e);
                }
            }
        }
        preparedStatement = null;
        statement = null;
        // The wrapper is closed even when it holds no underlying connection.
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Called when the application stops: closes the statements and the connection.
     */
    public void shutdown() {
        // No rollback here: every finished tuple's work was already committed by process.
        closeConnection(false);
    }

    /**
     * @return the failure as an EvalException naming the data source
     */
    protected EvalException toEvalException(Exception e) {
        if (e instanceof EvalException) {
            return (EvalException) e;
        }
        // The SQL state is added to the message when the failure is an SQLException that has one.
        String state = e instanceof SQLException ? ((SQLException) e).getSQLState() : null;
        String msg = state == null
                ? Msg.format("JDBC error on data source {0}: {1}", dataSourceInfo.getDataSourceName(), e.getMessage())
                : Msg.format("JDBC error on data source {0} (SQL state {1}): {2}", dataSourceInfo.getDataSourceName(),
                        state, e.getMessage());
        return new EvalException(msg, e);
    }

    public String getSql() {
        return sql;
    }

    /**
     * Sets the SQL executed next as text through {@link #getStatement()}, for the drivers that take
     * the tuple's values in the SQL text.
     */
    public void setSql(String sql) {
        // A statement already prepared is not rebuilt; getPreparedStatement prepares from sql only
        // when none is cached.
        this.sql = sql;
    }

    public DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    public boolean getUseCallableStatements() {
        return useCallableStatements;
    }
}
