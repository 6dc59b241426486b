/*
 * Runs a Vertica query by sending the current SQL text through a plain JDBC statement and keeping
 * the result set for the JdbcSelect base to read. Any fetch size configured in the data source is
 * applied to the statement.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VerticaSelect extends JdbcSelect {

  private final static Logger _LOGGER = LoggerFactory.getLogger(VerticaSelect.class);

  public VerticaSelect(RuntimeEnv runtimeEnv, String sql, DataSourceInfo dataSourceInfo,
      boolean useCallableStatements, boolean usePrepareCall, int outputColumn,
      String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {
    super(runtimeEnv, sql, dataSourceInfo, useCallableStatements, usePrepareCall, outputColumn,
        originalDataSourceEncoding, queryTimeoutMs);
  }

  // Autocommit is left at its default
  @Override
  protected void initConnection(Connection connection) throws SQLException {
  }

  @Override
  protected void execute() throws SQLException, StreamBaseException {
    _LOGGER.debug("executing sql: {}", this.getSql());
    // The SQL text itself is executed; no parameters are bound here.
    resultSet = getStatement().executeQuery(this.getSql());
  }

  /**
   * Set jdbc statement fetch size if it was specified in the {@link DataSourceInfo}
   */
  @Override
  public Statement getStatement() throws StreamBaseException, SQLException {
    Statement leStatement = super.getStatement();

    // A null fetch size leaves the driver default in place; otherwise the size is set again on
    // every call, because every caller goes through this override.
    if (getDataSourceInfo().getFetchSize() != null) {
      leStatement.setFetchSize(getDataSourceInfo().getFetchSize());
    }

    return leStatement;
  }

}
