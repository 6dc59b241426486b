package com.melnodor.sb.operator;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.StreamBaseException;

/**
 * A query over a table, compiled once and run many times with argument values.
 */
public interface PreparedQuery {

    /**
     * @return a tuple of the query's argument schema, to fill and pass to execute
     */
    CompiledTuple createArgumentTuple();

    /** Runs the query on its table, handing each row found to the consumer. */
    void execute(CompiledTuple args, RowConsumer consumer) throws StreamBaseException;

    /** Runs the query on the table of the accessor; only for a shareable query. */
    void execute(CompiledTuple args, TableAccessor accessor, RowConsumer consumer) throws StreamBaseException;

    /**
     * @return true if the query may be run on tables other than the one it was prepared for
     */
    boolean isShareable();
}
