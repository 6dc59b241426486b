/*
 * Runs a prepared statement once per input tuple and answers each tuple with a null output through
 * callPushNullOutput. execute chooses the JDBC call by getUseCallableStatements. The parallel
 * region is stored only for subclasses, which JdbcBatchUpdate uses to schedule flushes.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Implementation of a JDBC statement that returns no rows (INSERT, UPDATE, DELETE, DDL): run once
 * per input tuple and committed at once; each input tuple is followed by one output tuple with no
 * result set values.
 */
public abstract class JdbcUpdate extends JdbcBase {

    /**
     * May be null; JdbcBatchUpdate then schedules no timed flush.
     */
    private final ParallelModule parallelModule;

    /**
     * @param parallelModule the parallel region the operator runs in; later work (e.g. a batch
     *            flush) is scheduled on it
     */
    public JdbcUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql, DataSourceInfo dataSourceInfo,
            boolean useCallableStatements, boolean usePrepareCall, String originalDataSourceEncoding, int queryTimeoutMs)
            throws StreamBaseException {
        super(runtimeEnv, sql, dataSourceInfo, useCallableStatements, usePrepareCall, originalDataSourceEncoding,
                queryTimeoutMs);
        this.parallelModule = parallelModule;
    }

    @Override
    protected void execute() throws SQLException, StreamBaseException {
        PreparedStatement stmt = getPreparedStatement();
        // Callable statements use execute, which accepts any kind of result; the rest use
        // executeUpdate, which is meant for statements giving only an update count.
        if (getUseCallableStatements()) {
            stmt.execute();
        } else {
            stmt.executeUpdate();
        }
    }

    @Override
    protected void produceOutputs(DataClassBase input) throws SQLException, EvalException {
        // The output carries no values from the database, only what callPushNullOutput builds from
        // the input.
        callPushNullOutput(input);
    }

    protected ParallelModule getParallelModule() {
        return parallelModule;
    }
}
