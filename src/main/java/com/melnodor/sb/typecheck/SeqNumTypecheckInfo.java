/*
 * Records what code generation needs for a sequence number operator: the expressions for the
 * tuple's number and for the next number, the stream the next number is written to, the input
 * field the number replaces, and where the data is stored. The three public final fields are read
 * directly, while removedIndex and storageMethod go through getters. createGenerator returns a new
 * SeqNumGenerator for every instance.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.operators.SeqNumGenerator;
import com.melnodor.sb.runtime.Stream;

/**
 * What the typecheck of a sequence number operator found: the expression of the sequence number,
 * the stream its update goes to, and which input field it replaces.
 */
public class SeqNumTypecheckInfo extends TypecheckInfo {
    /** The stream the next sequence number is written to. */
    public final Stream setterStream;
    /** The next sequence number. */
    public final CExpr updateExpr;
    /** The sequence number of the tuple. */
    public final CExpr sequenceExpr;
    /**
     * A value of -1 means no input field is replaced and the sequence number is added as the last
     * output field.
     */
    private final int removedIndex;
    private final StorageMethod storageMethod;

    /**
     * @param outputSchema the schema of the output
     * @param setterStream the stream the next sequence number is written to
     * @param updateExpr the next sequence number
     * @param sequenceExpr the sequence number of the tuple
     * @param removedIndex the index of the input field the sequence number replaces, or -1 to
     *        add it last
     * @param storageMethod where the operator keeps its data
     */
    public SeqNumTypecheckInfo(Schema outputSchema, Stream setterStream, CExpr updateExpr, CExpr sequenceExpr,
            int removedIndex, StorageMethod storageMethod) {
        super(outputSchema);
        this.setterStream = setterStream;
        this.updateExpr = updateExpr;
        this.sequenceExpr = sequenceExpr;
        this.removedIndex = removedIndex;
        // A null storage method falls back to HEAP, so getDataStorageMethod never returns null.
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    /**
     * @return the index of the input field replaced by the sequence number, or -1
     */
    public int getRemovedIndex() {
        return removedIndex;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new SeqNumGenerator();
    }
}
