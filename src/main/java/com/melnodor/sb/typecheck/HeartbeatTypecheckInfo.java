/*
 * Holds the typecheck result of a heartbeat operator: the watched timestamp field, by name and by
 * index, and the period and slack intervals. The index is looked up once, in the constructor, from
 * the output schema. createOutputSchema copies that schema's fields from the input, so the same
 * index is valid on both. The generator built by createGenerator reads everything through the
 * getters.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.operators.HeartbeatGenerator;
import com.melnodor.sb.util.LocatedString;

/**
 * What the typecheck of a heartbeat operator found: the timestamp field it watches, and the period
 * and slack of the heartbeat tuples it adds when no tuple comes.
 */
public class HeartbeatTypecheckInfo extends TypecheckInfo {
    private final LocatedString field;
    private final int fieldIndex;
    private final IntervalExpr period;
    private final IntervalExpr slack;
    private final StorageMethod storageMethod;

    /**
     * @param outputSchema the schema of the output, see {@link #createOutputSchema}
     * @param field the timestamp field
     * @param period the period of the heartbeat
     * @param slack how late a tuple may come
     * @param storageMethod where the operator keeps its data
     */
    public HeartbeatTypecheckInfo(Schema outputSchema, LocatedString field, IntervalExpr period, IntervalExpr slack,
            StorageMethod storageMethod) {
        super(outputSchema);
        this.field = field;
        // Resolved once here, so the generated code can use a plain index. The name is unwrapped
        // from its located form before the lookup; what an unknown name yields is up to
        // Schema.getFieldIndex.
        this.fieldIndex = outputSchema.getFieldIndex(LocatedString.unwrap(field));
        this.period = period;
        this.slack = slack;
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    /**
     * @return the output schema of a heartbeat on an input of the given schema: the same fields;
     *         heartbeat tuples have only the timestamp field set
     */
    public static Schema createOutputSchema(Schema inputSchema, int timestampFieldIndex) {
        // Checked only when assertions are enabled. The index is otherwise unused, because the
        // output has exactly the input's fields.
        assert timestampFieldIndex >= 0 && timestampFieldIndex < inputSchema.getFieldCount();
        return new Schema(null, inputSchema.getFields());
    }

    public LocatedString getField() {
        return field;
    }

    /**
     * @return the index of the timestamp field in the output schema
     */
    public int getFieldIndex() {
        return fieldIndex;
    }

    public IntervalExpr getPeriod() {
        return period;
    }

    public IntervalExpr getSlack() {
        return slack;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new HeartbeatGenerator();
    }
}
