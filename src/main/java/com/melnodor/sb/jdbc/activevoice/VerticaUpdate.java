/*
 * Replaces the prepared-statement path of JdbcUpdate: execute runs the SQL text from getSql on the
 * plain statement from getStatement. That text already holds the tuple's values. The empty
 * initConnection leaves the connection's settings untouched.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime JDBC Vertica update: the generated callSetStatement sets the SQL text with the tuple's
 * values, which runs on a plain statement.
 */
public abstract class VerticaUpdate extends JdbcUpdate {

  private final static Logger _LOGGER = LoggerFactory.getLogger(VerticaUpdate.class);

  public VerticaUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql,
      DataSourceInfo dataSourceInfo, boolean useCallableStatements, boolean usePrepareCall,
      String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {
    super(runtimeEnv, parallelModule, sql, dataSourceInfo, useCallableStatements, usePrepareCall,
        originalDataSourceEncoding, queryTimeoutMs);
  }

  // Autocommit is left at its default
  @Override
  protected void initConnection(Connection connection) throws SQLException {
  }

  @Override
  protected void execute() throws SQLException, StreamBaseException {
    _LOGGER.debug("executing sql: {}", this.getSql());
    // The update count is discarded, and the prepared statement of JdbcUpdate.execute is never
    // used here.
    getStatement().executeUpdate(this.getSql());
  }

}
