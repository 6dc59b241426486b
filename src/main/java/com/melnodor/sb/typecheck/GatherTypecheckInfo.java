/*
 * Records what a gather operator needs at generation time: the output expressions, a key field
 * index per input port, and optional timeout settings. The arrays are cloned on the way in, so
 * later changes by the caller do not reach this object, and the per-port getters index them
 * directly. With no timeout, timeFields is null, which getTimeField reports as -1, while
 * getTimeout reports a negative value. The two are passed separately, so a caller must keep them
 * consistent. Storage is always heap.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operators.GatherGenerator;

/**
 * What the typecheck of a gather operator found: the output expressions over the tuples of its
 * input ports, the key field of each port and, with a timeout, the timeout and its field.
 */
public class GatherTypecheckInfo extends TypecheckInfo {
    private final CExprList targets;
    private final int[] keyFields;
    private final double timeout;
    private final int[] timeFields;
    private final boolean onTimer;

    /**
     * @param outputSchema the schema of the output
     * @param targets the output expressions, in the order of the output fields
     * @param keyFields for each input port, the index of its key field
     * @param timeout how far past its first tuple's time a gathering ends (in milliseconds for a
     *        timestamp field), negative for no timeout
     * @param timeFields for each input port, the index of the timeout field, or null for no timeout
     * @param onTimer whether a timer also ends gatherings (the timeout field is a timestamp)
     */
    public GatherTypecheckInfo(Schema outputSchema, CExprList targets, int[] keyFields, double timeout,
            int[] timeFields, boolean onTimer) {
        super(outputSchema);
        this.targets = targets;
        // Cloned defensively. A null keyFields throws NullPointerException here, unlike
        // timeFields, which may be null.
        this.keyFields = keyFields.clone();
        this.timeout = timeout;
        this.timeFields = timeFields == null ? null : timeFields.clone();
        this.onTimer = onTimer;
    }

    public CExprList getTargets() {
        return targets;
    }

    /**
     * @return the index of the key field of the input port
     */
    public int getKeyField(int port) {
        return keyFields[port];
    }

    /**
     * @return the timeout, negative for none
     */
    public double getTimeout() {
        return timeout;
    }

    /**
     * @return the index of the timeout field of the input port, or -1 with no timeout
     */
    public int getTimeField(int port) {
        // Example: with no timeout every port gives -1. With timeFields {2, 0}, port 1 gives 0. A
        // port past the array's end throws ArrayIndexOutOfBoundsException.
        return timeFields == null ? -1 : timeFields[port];
    }

    public boolean isOnTimer() {
        return onTimer;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        return new GatherGenerator();
    }
}
