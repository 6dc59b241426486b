package com.melnodor.sb.typecheck;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operators.SequenceGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.LocatedString;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The <code>TypecheckInfo</code> object used for generating code for
 * <code>Sequence</code> operators.
 */
public class SequenceTypecheckInfo extends TypecheckInfo {

    private final LocatedString fieldName;
    private final Interval interval;
    private final String heartbeatFieldName;
    private final boolean catchUp;
    private final String deltaFieldName;
    private final StorageMethod storageMethod;

    /**
     * Type of the heartbeat field, set when an interval is present.
     */
    private CType heartbeatFieldType;

    /**
     * Creates an unwindowed (sequence numbers never reset) SequenceTypecheckInfo.
     *
     * @param inputSchemas schemas prior to operator.
     * @param fieldName the name of the field we're adding.
     * @param storageMethod StorageMethod to use, if non-null.
     */
    public SequenceTypecheckInfo(List<Schema> inputSchemas,
        LocatedString fieldName, StorageMethod storageMethod) {
        // With no interval there is no heartbeat, delta or control-stream schema, and no catch-up.
        // There is one output per input.
        this(inputSchemas, fieldName, null, null, false, null, storageMethod);
    }

    /**
     * Creates a new sequence typecheck info.
     * @param inputSchemas
     * @param fieldName the name of the field we're adding.
     * @param interval the interval we're breaking the stream into, if any.
     * @param heartbeatFieldName the heartbeat field we're breaking, if any.
     * @param catchUp whether to continue counting late-arriving tuples in
     *      the previous time window.
     * @param deltaFieldName an additional field with the difference between
     *      the current and previous values of the heartbeat field, if any.
     * @param storageMethod StorageMethod to use, if non-null.
     */
    public SequenceTypecheckInfo(List<Schema> inputSchemas, LocatedString fieldName,
    		Interval interval, String heartbeatFieldName, boolean catchUp, String deltaFieldName,
    		StorageMethod storageMethod) {
        this.fieldName = fieldName;
        this.interval = interval;
        this.heartbeatFieldName = heartbeatFieldName;
        this.catchUp = catchUp;
        this.storageMethod = storageMethod;
        this.deltaFieldName = deltaFieldName;

		final List<Schema> outputSchemas = new ArrayList<>();

		// Each output schema is its input's fields with a LONG sequence field appended last. For
		// example, input (a, b) with field "seq" gives (a, b, seq).
		for(int i = 0; i < inputSchemas.size(); i++) {
		    final List<Schema.Field> outputFields = new ArrayList<>();
		    outputFields.addAll(Arrays.asList(inputSchemas.get(i).getFields()));
		    // Generate an output schema which includes the new field
		    outputFields.add(Schema.createField(DataType.LONG, fieldName.getString()));
			outputSchemas.add(new Schema(null, outputFields));
		}
		// With an interval, one extra control-stream schema is added after the per-input schemas.
		// For example, one input, heartbeat "t" and delta "d" give outputs [(..., seq), (t, d)].
		if (interval != null) {
			// Expecting null or valid heartbeat field name
			assert heartbeatFieldName != null && !"".equals(heartbeatFieldName);
			assert inputSchemas.size() > 0;
			// For uniformity create an output schema for the heartbeat control stream
			// that contains only the heartbeat field. Note that typecheck has already
			// validated the field by now.
			Schema.Field modelField;
			try {
				// The heartbeat field is looked up only in the first input schema.
				modelField = inputSchemas.get(0).getField(this.heartbeatFieldName);
				// Set only on this path, so it stays null when there is no interval.
				heartbeatFieldType = CUtil.toCType(modelField);
				final List<Schema.Field> fields = new ArrayList<>();
				fields.add(new Schema.Field(modelField));
				if (deltaFieldName != null) {
					// The delta field has the same data type as the heartbeat field, and it is
					// added only when a delta name is given.
					fields.add(Schema.createField(modelField.getDataType(), deltaFieldName));
				}
				// Build the new output schema based on the heart beat field.
				outputSchemas.add(new Schema(null, fields));
			} catch (TupleException e) {
				// An invalid field name should have been caught during
				// typecheck.
				throw new RuntimeException(
					"The fact that the heartbeat field isn't in the schema should have been caught by typecheck", e); //$NON-NLS-1$
			}
		}
		// Output schemas are set only after all of them are built, so the control-stream schema,
		// when present, is always last.
		setOutputSchemas(outputSchemas);
    }

    public String getFieldName() {
        return fieldName.getString();
    }

    /**
     * @return a StorageMethod if set
     */
    @Override
    public StorageMethod getDataStorageMethod() {
        return this.storageMethod;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnodor.sb.typecheck.TypecheckInfo#printStreamSQLImpl(com.melnodor.sb.convert.SQLRep,
     *      com.melnodor.sb.runtime.Operator)
     */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // No StreamSQL is emitted for this operator; only a warning naming the field is added.
        rep.addLineWarning(MessageFormat.format("The sequence operator is not supported in StreamSQL.  Would add sequence field {0}", fieldName));
    }

    /**
     * Returns the interval.
     *
     * @return the interval.
     */
    public Interval getInterval() {
        return interval;
    }

    /**
     * Returns the name of the field containing the timestamps to track.
     *
     * @return the name of the field containing the timestamps to track.
     */
    public String getHeartbeatFieldName() {
        return heartbeatFieldName;
    }

    /**
     * Returns the type of the field containing the timestamps to track, or
     * null if no such field exists.
     *
     * @return the type of the field containing the timestamps to track.
     */
    public CType getHeartbeatFieldType() {
        return heartbeatFieldType;
    }

    /**
     * Returns whether to continue counting late arriving tuples for the
     * previous interval.
     *
     * @return whether to continue counting late arriving tuples for the
     *         previous interval.
     */
    public boolean shouldCatchUp() {
    	return catchUp;
    }

    /**
     * Returns the name of a field for tuples output to the control stream
     * that holds the difference between the current and previous heartbeat
     * field values.
     *
     * @return the name of a field for the delta between current and previous
     *         heartbeat field values.
     */
    public String getDeltaFieldName() {
    	return deltaFieldName;
    }

    /**
     * Constructs and returns {@code SequenceGenerator}.
     */
    @Override
    public OpGenerator createGenerator() {
        return new SequenceGenerator();
    }

}
