/*
 * Base for the generated SELECT classes. execute runs the statement and keeps its result set.
 * produceOutputs then calls the generated callPushResultsDownstream once per row, or
 * callPushNullOutput once when there is no row, and finally closes the result set and commits.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the SELECT operator.
 * Inner class that is actually making the call when needed.
 *
 */
public abstract class JdbcSelect extends JdbcBase {

    private static final Logger _LOGGER = LoggerFactory.getLogger(JdbcSelect.class);

    private final int outputColumn;
    protected ResultSet resultSet;

    public JdbcSelect(RuntimeEnv runtimeEnv, String sql, DataSourceInfo dataSourceInfo, boolean useCallableStatements, boolean usePrepareCall,
            int outputColumn, String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {
        super(runtimeEnv, sql, dataSourceInfo, useCallableStatements, usePrepareCall, originalDataSourceEncoding, queryTimeoutMs);
        this.outputColumn = outputColumn;
    }

    @Override
    protected void execute() throws SQLException, StreamBaseException {
        PreparedStatement stmt = getPreparedStatement();
        // For callable statements with a nonzero output column, the result set is read from that
        // out parameter. Otherwise it is the statement's current result set, which may be null.
        if (getUseCallableStatements()) {
            stmt.execute();
            if(outputColumn != 0){
                resultSet = getCallableResultSet(outputColumn);
            }else{
                resultSet = stmt.getResultSet();
            }
        } else {
            resultSet = stmt.executeQuery();
        }
    }

    /**
     * Left empty because the commit happens in closeResultSet, after all rows have been consumed.
     */
    @Override
    protected void commit() throws SQLException {
    }

    @Override
    protected void produceOutputs(DataClassBase input) throws SQLException, EvalException {
        try {
            final ResultSet rs = getResultSet();
            // The rs.next() in the condition already moves to the first row, so the do-while
            // handles that row before advancing again.
            if (rs != null && rs.next()) {
                do{
                    
                    callPushResultsDownstream(input);
                }while(rs.next());
            } else {
                if( rs == null ) {
                    _LOGGER.debug("The result set was null, probably because a stored procedure never called SELECT");
                }
                
                _LOGGER.trace("No results for query");
                callPushNullOutput(input);
            }
        } finally {
            // The finally block closes the result set and commits even when a downstream call
            // throws.
            closeResultSet();
        }
    }
    
    public abstract void callPushResultsDownstream(DataClassBase input) throws EvalException;

    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public PreparedStatement getPreparedStatement() throws SQLException, StreamBaseException {
        PreparedStatement stmt = super.getPreparedStatement();
        // The fetch size is applied only when one is configured.
        if(getDataSourceInfo().getFetchSize() != null) {
            stmt.setFetchSize(getDataSourceInfo().getFetchSize());
        }
        return stmt;
    }
    
    /**
     * resultSet is set to null so that getResultSet returns null until the next execute.
     */
    protected void closeResultSet() throws SQLException {
        Util.close(resultSet);
        resultSet = null;
        
        super.commit();
    }
}
