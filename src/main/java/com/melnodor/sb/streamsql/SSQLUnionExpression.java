/*
 * Builds a union of two streams. The constructor checks that both streams have schemas with the
 * same fields and takes the left schema as the output. modifyApp maps each input's fields onto
 * that schema and adds one union operator with both inputs.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.UnionTypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.EnumSet;

/**
 * {@code left UNION right}: a union operator; both streams must have the same fields.
 */
public class SSQLUnionExpression extends SSQLExpression {

    private final SSQLStream left;
    private final SSQLStream right;
    private final Schema outputSchema;

    public SSQLUnionExpression(SSQLStream left, SSQLStream right) throws StreamBaseException {
        this.left = left;
        this.right = right;
        Schema l = left.getSchema();
        Schema r = right.getSchema();
        if (l == null || r == null) {
            // The error is located at whichever stream lacks a schema, with the left one checked
            // first.
            throw new SSQLException(Msg.format("Stream {0} has no schema", (l == null ? left : right).getName()),
                    l == null ? left : right);
        }
        if (!l.sameFieldsAs(r)) {
            // A mismatch is reported at the right stream, and the message shows both schemas.
            throw new SSQLException(Msg.format("The streams of a union must have the same fields: {0} has {1}, {2} has {3}",
                    left.getName(), l.toHumanString(), right.getName(), r.toHumanString()), right);
        }
        // The left schema stands for both, since the fields were just found to be the same.
        outputSchema = l;
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        Stream[] inputs = { left.getStream(app), right.getStream(app) };
        FieldMapStrategy[] mappers = new FieldMapStrategy[inputs.length];
        for (int i = 0; i < inputs.length; ++i) {
            // Each input, labelled input1 or input2, is mapped onto the output schema with no
            // coercion options, using the schema of the stream obtained here.
            mappers[i] = FieldMapUtil.map(this, inputs[i].getSchema(), "input" + (i + 1), outputSchema, "output",
                    EnumSet.noneOf(com.melnodor.sb.SchemaUtil.CoercionOptions.class), null);
        }
        createOperator(app, "union", new UnionTypecheckInfo(outputSchema, mappers, StorageMethod.HEAP), inputs,
                new Stream[] { output });
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // Errors from the operators computing either input go to the same error stream.
        left.setErrorStream(s, l);
        right.setErrorStream(s, l);
    }
}
