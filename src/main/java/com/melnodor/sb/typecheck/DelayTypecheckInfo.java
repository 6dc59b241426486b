/*
 * Holds what the delay operator's typecheck found: the expression giving each tuple's delay and
 * where the operator keeps its data. A null storage method becomes heap. createGenerator pairs
 * this information with a new DelayGenerator on each call.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.operators.DelayGenerator;

/**
 * What the typecheck of a delay operator found: the expression giving the delay of each tuple.
 */
public class DelayTypecheckInfo extends TypecheckInfo {
    private final CExpr timeout;
    private final StorageMethod storageMethod;

    /**
     * @param outputSchema the schema of the output, that of the input
     * @param timeout the delay of a tuple, an interval timestamp
     * @param storageMethod where the operator keeps its data
     */
    public DelayTypecheckInfo(Schema outputSchema, CExpr timeout, StorageMethod storageMethod) {
        super(outputSchema);
        this.timeout = timeout;
        // A null storage method means heap, the same default BSortTypecheckInfo uses.
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    public CExpr getTimeout() {
        return timeout;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new DelayGenerator();
    }
}
