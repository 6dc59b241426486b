/*
 * Holds a merge operator's typecheck result as field indexes into the schema its inputs and output
 * share: one ordering field and any number of grouping fields. Storage is always heap, and
 * createGenerator returns a MergeGenerator.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.operators.MergeGenerator;

/**
 * What the typecheck of a merge operator found: the field of its inputs' schema (the output's) that
 * orders the tuples, and the fields that group them.
 */
public class MergeTypecheckInfo extends TypecheckInfo {
    private final int orderField;
    private final int[] groupFields;

    /**
     * @param outputSchema the schema of the inputs and the output
     * @param orderField the index of the field the tuples are merged in the order of
     * @param groupFields the indexes of the group-by fields, none for one group
     */
    public MergeTypecheckInfo(Schema outputSchema, int orderField, int[] groupFields) {
        super(outputSchema);
        this.orderField = orderField;
        // Cloned on the way in, and again in getGroupFields, so neither the caller nor a reader
        // can change the indexes held here. A null array throws NullPointerException.
        this.groupFields = groupFields.clone();
    }

    public int getOrderField() {
        return orderField;
    }

    /**
     * @return the indexes of the group-by fields
     */
    public int[] getGroupFields() {
        return groupFields.clone();
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        return new MergeGenerator();
    }
}
