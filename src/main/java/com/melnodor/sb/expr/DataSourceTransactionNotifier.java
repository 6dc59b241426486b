package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notify a Data Source about transaction events.
 */
public class DataSourceTransactionNotifier {

    private static final Logger _LOGGER = LoggerFactory
        .getLogger(DataSourceTransactionNotifier.class);

    private static final String PREPARE_LOG_MSG = "onPrepare {}";
    private static final String COMMIT_LOG_MSG = "onCommit {}";
    private static final String ROLLBACK_LOG_MSG = "onRollback {}";

    private static final String JDBC_COMMIT_LOG_MSG = "JDBC commit succeeded {}";
    private static final String JDBC_ROLLBACK_LOG_MSG = "JDBC rollback succeeded {}";
    private static final String JDBC_CLOSE_MSG = 
            "JDBC connection closed due to earlier error {}";

    private static final String CONNECTION_RELEASE_MSG = 
            "Returning JDBC connection to the Data Source {}";
    
    private static final String JDBC_COMMIT_ERROR =
        "Unable to commit a JDBC transaction on Data Source {0}: {1}";
    private static final String JDBC_ROLLBACK_ERROR =
        "Unable to rollback a JDBC transaction on Data Source {0}: {1}";


    private String m_runtimeTransactionId;	// runtime transaction ID
    private DataSourceInfoImpl m_dataSource;
    private Connection m_connection;
    private boolean m_closeConnectionAtTransactionComplete; // Release or close
    
    /**
     * The connection may be null; every hook then only logs, and onCommit releases nothing.
     */
    DataSourceTransactionNotifier(String transactionId, 
                                  DataSourceInfoImpl dataSource, 
                                  Connection connection)
    {
        m_runtimeTransactionId = transactionId;
        m_dataSource = dataSource;
        m_connection = connection;
        m_closeConnectionAtTransactionComplete = false;
    }
    
    Connection getConnection() { return m_connection; }

    /**
     * Passing this fills the {} placeholder with toString(), so each message shows the data
     * source, connection and transaction state.
     */
    private void debugLog(String msg) {
        _LOGGER.debug(msg, this);
    }
    
    void onPrepare() {
        debugLog(PREPARE_LOG_MSG);
        if (m_connection == null) {
            return;
        }

        /*
         * So long as a connection was obtained, we need to commit or rollback
         * in the appropriate method to make sure that it doesn't go back
         * into the pool with a pending transaction!
         */
        boolean committed = false;
        // The JDBC commit happens here, not in onCommit, so a failure can still surface as an
        // exception while preparing.
        try {
            m_connection.commit();
            committed = true;
            debugLog(JDBC_COMMIT_LOG_MSG);
        } catch (SQLException e) {
            throw new StreamBaseRuntimeException(
                    MessageFormat.format(JDBC_COMMIT_ERROR, 
                            m_dataSource.getDataSourceName(), e.getMessage()),
                                         e);
        } finally {
            // Any failure to commit closes the connection instead of pooling it. The connection
            // may still hold uncommitted work.
            if(!committed) {
                closeConnection();
            }
        }
    }

    /**
     * No JDBC call is made here. This only disposes of the connection that onPrepare already
     * committed.
     */
    void onCommit() {
        debugLog(COMMIT_LOG_MSG);
        if (m_closeConnectionAtTransactionComplete) {
            closeConnection();
        } else {
            releaseConnection();
        }
    }

    void onRollback() {
        debugLog(ROLLBACK_LOG_MSG);
        if (m_connection == null) {
            return;
        }

        boolean rolledBack = false;
        try {
            m_connection.rollback();
            rolledBack = true;
            debugLog(JDBC_ROLLBACK_LOG_MSG);
        } catch (SQLException e) {
            // A rollback failure is logged rather than thrown, so the finally block still disposes
            // of the connection.
            _LOGGER.error(MessageFormat.format(JDBC_ROLLBACK_ERROR,
                                        m_dataSource.getDataSourceName(),
                                        e.getMessage()), e);
        } finally {
            // The connection goes back to the pool only when the rollback succeeded and no close
            // was requested. Every other case closes it.
            if (rolledBack && !m_closeConnectionAtTransactionComplete) {
                releaseConnection();
            } else {
                closeConnection();
            }
        }
    }

    @Override
    public String toString() {
        return "DataSourceTransactionNotifier{" +
                "m_dataSource=" + (m_dataSource == null ? "" :
                                   m_dataSource.getDataSourceName()) +
                ", m_connection=" + m_connection +
                ", m_runtimeTransactionId=" + m_runtimeTransactionId +
                ", m_closeConnectionAtTransactionComplete=" +
                m_closeConnectionAtTransactionComplete +"}";
    }

    /*
     * Returns the corresponding JDBC connection to the pool for reuse.
     */
    void releaseConnection() {
        if (m_connection != null) {
            debugLog(CONNECTION_RELEASE_MSG);
            m_dataSource.returnConnectionToPool(m_connection);
        }
        // Clearing both fields makes repeated release or close calls no-ops. It also means
        // toString() shows an empty data source name afterwards.
        m_connection = null;
        m_dataSource = null;
    }
    
    /*
     * Closes the JDBC connection rather than returning it to the pool. This
     * is done in the event of various errors to avoid returning a used
     * connection to the pool. (this could happen if rollback() or commit()
     * fail during a transaction).
     */
    void closeConnection() {
        if (m_connection != null) {
            debugLog(JDBC_CLOSE_MSG);
            m_dataSource.actuallyReleaseConnection(m_connection);
        }
        m_connection = null;
        m_dataSource = null;
    }
    
    /**
     * Marks the connection to be closed instead of being released to the
     * pool when the transaction completes.
     */
    void closeConnectionAtTransactionComplete() {
        // This flag is one-way and is never reset for this notifier.
        m_closeConnectionAtTransactionComplete = true;
    }
}
