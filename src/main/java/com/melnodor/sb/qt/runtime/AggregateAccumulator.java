/*
 * Defines what AggregateCursor expects of a generated accumulator: clear, incr once per input row,
 * then getBuckets and calculate once per bucket. getOnlyResult is the shortcut for a query without
 * grouping, where exactly one bucket exists.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Iterator;
import java.util.Set;

/**
 * Base of the generated accumulators of aggregate queries: rows are added with {@link #incr},
 * each bucket (one per group) gives one result row by {@link #calculate}.
 */
public abstract class AggregateAccumulator {

    /** Empties every bucket. */
    public abstract void clear();

    /** Adds row to the bucket of its group. */
    public abstract void incr(DataClassBase row) throws EvalException;

    /**
     * @return the buckets, one per group seen (exactly one without grouping)
     */
    public abstract Iterator<?> getBuckets();

    /**
     * @return the result row of bucket
     */
    public abstract DataClassBase calculate(Object bucket) throws EvalException;

    /**
     * @return the names of the fields that the aggregates read, or null for all
     */
    public Set<String> getFields() {
        // Null stands for every field; subclasses override it to name fewer.
        return null;
    }

    /**
     * @return the result of the first bucket (the only one of a query without grouping), or null
     */
    public DataClassBase getOnlyResult() throws EvalException {
        // Asks for the buckets afresh, so the result reflects the rows added so far; with no
        // bucket at all the result is null rather than an exception.
        Iterator<?> it = getBuckets();
        return it.hasNext() ? calculate(it.next()) : null;
    }
}
