/*
 * Runs batched Vertica updates by rebuilding the literal SQL text for each input tuple, queueing
 * that text on one JDBC statement, and committing after each batch runs. Autocommit is turned off
 * when the connection is set up, so each executed batch ends in one explicit commit.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime JDBC Vertica Batch Update class.
 */
public abstract class VerticaBatchUpdate extends JdbcBatchUpdate {

  private final static Logger _LOGGER = LoggerFactory.getLogger(VerticaBatchUpdate.class);

  public VerticaBatchUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql,
      DataSourceInfo dataSourceInfo, boolean useCallableStatements, boolean usePrepareCall,
      String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {
    super(runtimeEnv, parallelModule, sql, dataSourceInfo, useCallableStatements, usePrepareCall,
        originalDataSourceEncoding, queryTimeoutMs);
  }

  @Override
  protected void addBatchItem(DataClassBase input) throws SQLException, StreamBaseException {
    // Need to construct a new sql for each tuple, in case the query includes input tuple values
    callSetStatement(input);
    getStatement().addBatch(getSql());
  }

  @Override
  protected void initConnection(Connection connection) throws SQLException {
    // turn autocommit off for batch update
    connection.setAutoCommit(false);
  }

  @Override
  protected void executeBatch() throws SQLException, StreamBaseException {
    Statement st = getStatement();
    st.executeBatch();
    // Commit follows executeBatch; with autocommit off, nothing queued is made durable until this
    // call.
    commit();
    _LOGGER.debug("Vertica batch execute and commit");
  }

}
