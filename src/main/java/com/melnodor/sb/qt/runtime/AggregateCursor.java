/*
 * Wraps a child cursor and feeds all of its rows to the accumulator in one go, the first time next
 * or materializeImpl runs. After that each next calculates the result row of the next bucket, and
 * null follows the last one. reset drops the bucket iterator, so the following next clears the
 * accumulator and reads the child again.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Iterator;

/**
 * Feeds all the rows of its child to an accumulator on the first call to next, then returns one
 * result row per bucket.
 */
public class AggregateCursor extends ChainingCursor {
    private final AggregateAccumulator accumulator;
    /**
     * Null until load has run; it doubles as the flag that the child has been read.
     */
    private Iterator<?> buckets;

    public AggregateCursor(RuntimeCursor rc, AggregateAccumulator accumulator) {
        super(rc);
        this.accumulator = accumulator;
    }

    private void load() throws EvalException {
        if (buckets == null) {
            // Clearing first keeps a reload after reset from adding the child's rows to the old
            // buckets.
            accumulator.clear();
            DataClassBase row;
            while ((row = getChild().next()) != null) {
                accumulator.incr(row);
            }
            buckets = accumulator.getBuckets();
        }
    }

    @Override
    public DataClassBase next() throws EvalException {
        load();
        // Results are calculated only as they are asked for; once the buckets run out every call
        // returns null.
        return buckets.hasNext() ? accumulator.calculate(buckets.next()) : null;
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        // slotIndices are ignored: result rows come from the accumulator, not from the child.
        return next();
    }

    @Override
    public void deleteCurrent() {
        throw new UnsupportedOperationException("Cannot delete while aggregating");
    }

    @Override
    public boolean materializeImpl() {
        // materializeImpl cannot throw EvalException, so a failure is wrapped in a runtime
        // exception; after a successful load the child is not read again until reset.
        try {
            load();
        } catch (EvalException e) {
            throw new StreamBaseRuntimeException(e);
        }
        return true;
    }

    @Override
    public void reset() throws EvalException {
        super.reset();
        buckets = null;
    }
}
