/*
 * Holds the result of typechecking an error output operator. The output schema goes to the
 * superclass and the field-mapping strategy is kept for the generator. createGenerator hands back
 * an ErrorOutGenerator, and every field is fixed at construction.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.operators.ErrorOutGenerator;

/**
 * What the typecheck of an error output operator found: how the fields of its input map onto the
 * error tuple it sends.
 */
public class ErrorOutTypecheckInfo extends TypecheckInfo {
    private final FieldMapStrategy mapper;
    private final StorageMethod storageMethod;

    public ErrorOutTypecheckInfo(Schema outputSchema, FieldMapStrategy mapper, StorageMethod storageMethod) {
        super(outputSchema);
        this.mapper = mapper;
        // A null storage method falls back to HEAP, so getDataStorageMethod never returns null.
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    public FieldMapStrategy getMapper() {
        return mapper;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new ErrorOutGenerator();
    }
}
