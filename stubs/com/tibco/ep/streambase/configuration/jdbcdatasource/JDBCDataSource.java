// Stand-in for the host platform's configuration type com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSource (not served by any registry).
package com.tibco.ep.streambase.configuration.jdbcdatasource;

/**
 * Configuration of a JDBC data source; here only its transaction boundary setting.
 */
public class JDBCDataSource {
    /** Where a data source's database transactions end: with each operation, or with the engine's transaction. */
    public enum TransactionBoundary {
        OPERATION,
        RUNTIME
    }

    TransactionBoundary transactionBoundary;
}
