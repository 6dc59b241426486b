/*
 * Holds a map operator's typecheck result: the output schema and the expression computing each
 * output field, in field order. The MapGenerator made by createGenerator reads those expressions
 * through getExprs. All state is fixed at construction.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operators.MapGenerator;

/**
 * What the typecheck of a map operator found: the output expressions, one per output field.
 */
public class MapTypecheckInfo extends TypecheckInfo {
    private final CExprList exprs;
    private final StorageMethod storageMethod;

    /**
     * @param outputSchema the schema of the output
     * @param exprs the output expressions, in the order of the output fields
     * @param storageMethod where the operator keeps its data
     */
    public MapTypecheckInfo(Schema outputSchema, CExprList exprs, StorageMethod storageMethod) {
        super(outputSchema);
        this.exprs = exprs;
        // A null storage method falls back to HEAP, so getDataStorageMethod never returns null.
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    public CExprList getExprs() {
        return exprs;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new MapGenerator();
    }
}
