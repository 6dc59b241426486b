/*
 * Holds a metronome operator's typecheck result: the tick interval expression, the time source,
 * the late-tick policy, a tuple limit and the storage method. makeSchema builds the one-field
 * timestamp schema used for its output. intervalNeedsReEvaluating tells the MetronomeGenerator
 * from createGenerator whether the interval can be computed once or must be recomputed.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.operators.MetronomeGenerator;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

/**
 * What the typecheck of a metronome operator found: the interval between its tuples, how it reads
 * the time, and what it does with ticks that come late.
 */
public class MetronomeTypecheckInfo extends TypecheckInfo {
    private final IntervalExpr interval;
    private final NowImplementation nowImpl;
    /**
     * Kept together with its source location instead of as a plain boolean, and passed through
     * unchanged.
     */
    private final Loc<Boolean> dropDelayedEvents;
    /**
     * Not checked here: -1 is documented as no limit, and any other value reaches the generator as
     * given.
     */
    private final int maxTuples;
    private final StorageMethod storageMethod;

    /**
     * @param outputSchema the schema of the output, see {@link #makeSchema}
     * @param interval the interval between tuples
     * @param nowImpl how the time is read
     * @param dropDelayedEvents whether ticks that come late are dropped
     * @param maxTuples the number of tuples to send, or -1 for no limit
     * @param storageMethod where the operator keeps its data
     */
    public MetronomeTypecheckInfo(Schema outputSchema, IntervalExpr interval, NowImplementation nowImpl,
            Loc<Boolean> dropDelayedEvents, int maxTuples, StorageMethod storageMethod) {
        super(outputSchema);
        this.interval = interval;
        this.nowImpl = nowImpl;
        this.dropDelayedEvents = dropDelayedEvents;
        this.maxTuples = maxTuples;
        // A null storage method means HEAP.
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    /**
     * @return the schema of the tuples of a metronome: one timestamp field of the given name
     */
    public static Schema makeSchema(LocatedString fieldName) {
        // The schema has exactly one field, a timestamp named by the unwrapped field name. As in
        // the heartbeat schema, the first Schema argument is null.
        return new Schema(null, new Schema.Field[] {
            new Schema.Field(LocatedString.unwrap(fieldName), CompleteDataType.forTimestamp()) });
    }

    public IntervalExpr getInterval() {
        return interval;
    }

    /**
     * @return true if the interval must be evaluated again at each tick
     */
    public boolean intervalNeedsReEvaluating() {
        // Inverts isStaticallyEvaluatable: an interval that can be computed at generation time
        // needs no re-evaluation.
        return !interval.isStaticallyEvaluatable();
    }

    public NowImplementation getNowImpl() {
        return nowImpl;
    }

    public Loc<Boolean> getDropDelayedEvents() {
        return dropDelayedEvents;
    }

    public int getMaxTuples() {
        return maxTuples;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new MetronomeGenerator();
    }
}
