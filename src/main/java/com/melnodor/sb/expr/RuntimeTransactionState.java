package com.melnodor.sb.expr;

import java.sql.Connection;
import java.util.Optional;

/** Keep track of the state of a transaction for a specific data source. */
/* package scope */ interface RuntimeTransactionState {
  /**
   * Set the {@link java.sql.Connection} for the transaction.
   * @param dataSourceInfo the information for the data source
   * @param connection the database connection associated with the data source
   */
  void setConnection(DataSourceInfoImpl dataSourceInfo, Connection connection);

  /**
   * Get the {@link java.sql.Connection}, if present.
   * @return the connection
   */
  Optional<Connection> getConnection();

  /**
   * Close the {@link java.sql.Connection} when the transaction completes.
   * The transaction either commits or rolls back.
   */
  void closeConnectionAtTransactionComplete();
}
