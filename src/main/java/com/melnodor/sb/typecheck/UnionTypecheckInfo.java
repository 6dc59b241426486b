/*
 * Records how a union operator combines its inputs: one output schema and one FieldMapStrategy per
 * input port, indexed by port, which code generation reads through getMapper. When no storage
 * method is given it falls back to HEAP, and each createGenerator call makes a new UnionGenerator.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.operators.UnionGenerator;

/**
 * What the typecheck of a union operator found: the output schema and, for each input port, how
 * its fields map onto the output fields.
 */
public class UnionTypecheckInfo extends TypecheckInfo {
    private final FieldMapStrategy[] mappers;
    private final StorageMethod storageMethod;

    /**
     * @param outputSchema the schema of the output
     * @param mappers for each input port, the mapping of its fields onto the output
     * @param storageMethod where the operator keeps its data
     */
    public UnionTypecheckInfo(Schema outputSchema, FieldMapStrategy[] mappers, StorageMethod storageMethod) {
        super(outputSchema);
        // A null array throws NullPointerException here. Cloning keeps later writes to the
        // caller's array from changing the mapping.
        this.mappers = mappers.clone();
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    /**
     * @return how the fields of the given input port map onto the output
     */
    public FieldMapStrategy getMapper(int inputPort) {
        // inputPort must be below the number of mappers given, or ArrayIndexOutOfBoundsException
        // is thrown.
        return mappers[inputPort];
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new UnionGenerator();
    }
}
