/*
 * Describes a split operator for code generation. It passes one schema per output port straight to
 * TypecheckInfo, always keeps its data on the heap, and returns a new SplitGenerator from each
 * createGenerator call.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.operators.SplitGenerator;

/**
 * What the typecheck of a split operator found: the schema of each output port, that of the input.
 */
public class SplitTypecheckInfo extends TypecheckInfo {

    /**
     * @param outputSchemas the schema of each output port
     */
    public SplitTypecheckInfo(Schema[] outputSchemas) {
        super(outputSchemas);
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        return new SplitGenerator();
    }
}
