/*
 * Gathers update statements into a JDBC batch instead of running each tuple on its own. process
 * adds the tuple's values through addBatchItem and counts it in batchCount. It emits the tuple's
 * output at once, then either flushes the full batch or, on the first tuple of a new batch,
 * schedules a timed flush on the parallel region. flushBatch is the single place that cancels the
 * timer, resets the count and runs executeBatch. ensureConnection and closeConnection are
 * overridden so that a pending batch and its connection stay together.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a JDBC update run in batches: each input tuple adds its values to the batch,
 * which runs (and is committed) when it holds the data source's batch size, or when the batch
 * timeout has passed since its first tuple. Each input tuple is emitted when it joins the batch;
 * a failure of a batch that runs later is reported through callHandleError.
 */
public abstract class JdbcBatchUpdate extends JdbcUpdate {

    private static final Logger _LOGGER = LoggerFactory.getLogger(JdbcBatchUpdate.class);

    /**
     * Tuples added since the last flush or connection close; zero means no batch is pending.
     */
    private int batchCount;
    /**
     * Timer of the scheduled flush, or null when none is scheduled.
     */
    private Cancellable flushTask;

    public JdbcBatchUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql,
            DataSourceInfo dataSourceInfo, boolean useCallableStatements, boolean usePrepareCall,
            String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {
        super(runtimeEnv, parallelModule, sql, dataSourceInfo, useCallableStatements, usePrepareCall,
                originalDataSourceEncoding, queryTimeoutMs);
    }

    @Override
    protected void process(DataClassBase input) throws SQLException, StreamBaseException {
        addBatchItem(input);
        batchCount++;
        produceOutputs(input);
        // With batch size 3, tuple 1 schedules the timer, tuple 2 does nothing and tuple 3 runs
        // the batch. With batch size 1, every tuple flushes at once, so the else branch never
        // schedules a timer.
        if (batchCount >= getDataSourceInfo().getBatchSize()) {
            flushBatch();
        } else if (batchCount == 1) {
            scheduleFlush();
        }
    }

    /** Adds the values of the input tuple to the batch. */
    protected void addBatchItem(DataClassBase input) throws SQLException, StreamBaseException {
        callSetStatement(input);
        getPreparedStatement().addBatch();
    }

    /** Runs and commits the batch. */
    protected void executeBatch() throws SQLException, StreamBaseException {
        getPreparedStatement().executeBatch();
        commit();
    }

    /** Runs the pending batch, if any. */
    protected void flushBatch() throws SQLException, StreamBaseException {
        // The timer is cancelled even when nothing is pending, so it cannot fire after a batch was
        // run by size or at shutdown.
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        if (batchCount == 0) {
            return;
        }
        int count = batchCount;
        // The count is cleared before executeBatch, so a batch whose execution throws is not
        // counted as pending any more.
        batchCount = 0;
        executeBatch();
        _LOGGER.debug("Ran a batch of {} on data source {}", count, getDataSourceInfo().getDataSourceName());
    }

    /** Runs the batch on the operator's region once the batch timeout has passed. */
    private void scheduleFlush() {
        long timeout = getDataSourceInfo().getBatchTimeout();
        ParallelModule region = getParallelModule();
        // With no positive timeout or no region, no timer is set, and a partial batch runs only
        // when it fills up or at shutdown.
        if (timeout <= 0 || region == null) {
            return;
        }
        flushTask = region.scheduleCancellable(
                Timestamp.msecs(Timestamp.TIMESTAMP, System.currentTimeMillis() + timeout), () -> {
                    // Cleared before flushLater, so flushBatch does not cancel the task that is
                    // running it.
                    flushTask = null;
                    flushLater();
                });
    }

    private void flushLater() {
        try {
            flushBatch();
        } catch (SQLException | StreamBaseException e) {
            // The rollback close also resets batchCount through the override below. The error is
            // then passed to callHandleError rather than thrown, since no input tuple is being
            // processed here.
            closeConnection(true);
            callHandleError(toEvalException(e));
        }
    }

    /** A batch still pending keeps its connection. */
    @Override
    protected void ensureConnection() throws SQLException, StreamBaseException {
        // super.ensureConnection is only reached when batchCount is 0, so tuples of one batch all
        // go to the same connection.
        if (batchCount == 0) {
            super.ensureConnection();
        }
    }

    @Override
    protected void closeConnection(boolean rollback) {
        // The batch's statements belong to the connection being closed, so the count is dropped
        // with it.
        batchCount = 0;
        super.closeConnection(rollback);
    }

    /** Runs the pending batch, then closes the connection. */
    @Override
    public void shutdown() {
        // Runs before super.shutdown so the pending batch still has its connection. A failure goes
        // through callHandleError instead of escaping shutdown.
        flushLater();
        super.shutdown();
    }
}
