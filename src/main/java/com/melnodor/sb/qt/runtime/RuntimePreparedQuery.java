/*
 * Base for a query prepared against a RuntimeTable: subclasses supply createArgumentTuple and
 * runLoop, and this class checks argument tuples and picks the table each run uses. The shareable
 * execute runs on the table behind a given accessor, and the other execute runs on this query's
 * own table.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.runtime.CaptureManager;

public abstract class RuntimePreparedQuery implements PreparedQuery {

    protected final RuntimeTable table;
    private final Schema argsSchema;
    /**
     * Built once at construction by createResultTuple from the table's tuple adapter.
     */
    public final DataClassTupleBase resultTuple;
    /**
     * Set only by the non-shareable execute; the shareable one passes its consumer straight to
     * runLoop.
     */
    protected RowConsumer consumer;

    public RuntimePreparedQuery(RuntimeTable table, Schema argsSchema) {
        this.argsSchema = argsSchema;
        this.table = table;
        this.resultTuple = createResultTuple();
    }

    /**
     * @return The RuntimeTable that backs this PreparedQuery
     */
    public RuntimeTable getTable() {
        return table;
    }

    @Override
    public abstract CompiledTuple createArgumentTuple();

    public DataClassTupleBase createResultTuple() {
        return table.createTupleAdapter();
    }

    public final void execute(CompiledTuple args, TableAccessor accessor, RowConsumer consumer) throws StreamBaseException {
        // Only queries that report themselves shareable may run on another accessor's table.
        if (!isShareable()) {
            throw new StreamBaseException("This PreparedQuery is not shareable, therefore, calling this method is not supported. Please use the other execute()");
        }
        // Accepts only data-class tuples whose schema equals argsSchema, so a tuple of another
        // schema, or one that is not a data-class tuple, is rejected.
        if (!(args instanceof DataClassTupleBase) || !args.getSchema().equals(argsSchema)) {
            throw new StreamBaseException("Argument tuple to PreparedQuery.execute must come from PreparedQuery.createArgumentTuple");
        }
        DataClassTupleBase dcArgs = (DataClassTupleBase) args;

        // Runs on the accessor's runtime table instead of this.table; the accessor must be a
        // TableAccessorImpl for the cast to succeed.
        runLoop(dcArgs.getDataClass(), ((TableAccessorImpl) accessor).getRuntimeTable(), consumer);
    }

    @Override
    public final void execute(CompiledTuple args, RowConsumer consumer) throws StreamBaseException {
        // The consumer is stored before validation, so a rejected call still replaces the previous
        // consumer.
        this.consumer = consumer;

        if (!(args instanceof DataClassTupleBase) || !args.getSchema().equals(argsSchema)) {
            throw new StreamBaseException("Argument tuple to PreparedQuery.execute must come from PreparedQuery.createArgumentTuple");
        }
        DataClassTupleBase dcArgs = (DataClassTupleBase) args;

        runLoop(dcArgs.getDataClass(), table, consumer);
    }

    protected CaptureManager getCaptureManager() {
        return table.getCaptureManager();
    }

    protected abstract void runLoop(DataClassBase dataClass, RuntimeTable t, RowConsumer consumer) throws StreamBaseException;

}
