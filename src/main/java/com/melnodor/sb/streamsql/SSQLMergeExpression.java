/*
 * Validates a MERGE statement at construction and then emits one merge operator. The constructor
 * takes the output schema from the first stream and checks that every stream has the same fields.
 * It then resolves the order field and the group-by fields to indexes in that schema. modifyApp
 * later turns each input into a runtime stream, in the order the streams were written, and hands
 * those indexes to the merge operator.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.MergeTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * MERGE streams USING field [GROUP BY fields]: a merge operator, passing on the tuples of streams of
 * the same fields in the order of the field (a number, string, bool or timestamp), per group of the
 * group-by fields' values: a tuple waits until every stream has given one of its group.
 */
public class SSQLMergeExpression extends SSQLExpression {

    private final List<SSQLStream> streams = new ArrayList<SSQLStream>();
    private final Schema outputSchema;
    private final int orderField;
    private final int[] groupFields;

    /** The types of the fields a merge orders on: those whose values compare. */
    private static final EnumSet<DataType> ORDER_TYPES = EnumSet.of(DataType.INT, DataType.LONG, DataType.DOUBLE,
            DataType.TIMESTAMP, DataType.STRING, DataType.BOOL);

    /**
     * The raw lists come from the parser; each element of streams must be an SSQLStream, or the
     * cast throws ClassCastException.
     */
    public SSQLMergeExpression(List streams, LocatedString field, List groupBy) throws StreamBaseException {
        for (Object o : streams) {
            this.streams.add((SSQLStream) o);
        }
        if (this.streams.isEmpty()) {
            throw new SSQLException("MERGE needs at least one stream", field);
        }
        // The first stream's schema stands for all of them; the loop below rejects any stream that
        // has no schema or different fields, including the first if its schema is null.
        outputSchema = this.streams.get(0).getSchema();
        for (SSQLStream s : this.streams) {
            if (s.getSchema() == null || !s.getSchema().sameFieldsAs(outputSchema)) {
                throw new SSQLException(Msg.format("The streams of a merge must have the same fields; {0} differs",
                        s.getName()), s);
            }
        }
        if (!outputSchema.hasField(field)) {
            throw new SSQLException(Msg.format("Field {0} is not in the merged streams", field), field);
        }
        orderField = outputSchema.getFieldIndex(field.toString());
        DataType type = outputSchema.getField(orderField).getDataType();
        // Any field type outside ORDER_TYPES is rejected here, and the message lists the allowed
        // types.
        if (!ORDER_TYPES.contains(type)) {
            throw new SSQLException(Msg.format("Field {0} is of type {1}; a merge orders on a field of type {2}", field,
                    type.getName(), ORDER_TYPES), field);
        }
        // groupBy must be a list, possibly empty; the indexes keep the written order.
        groupFields = new int[groupBy.size()];
        int i = 0;
        for (Object g : groupBy) {
            if (!outputSchema.hasField(g.toString())) {
                throw new SSQLException(Msg.format("Field {0} is not in the merged streams", g), field);
            }
            groupFields[i++] = outputSchema.getFieldIndex(g.toString());
        }
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        Stream[] inputs = new Stream[streams.size()];
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = streams.get(i).getStream(app);
        }
        createOperator(app, "merge", new MergeTypecheckInfo(outputSchema, orderField, groupFields), inputs,
                new Stream[] { output });
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // Every input stream receives the error stream too, through the helper shared with the
        // gather expression.
        SSQLGatherExpression.setErrorStreams(streams, s, l);
    }
}
