package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * MERGE streams ON field [GROUP BY fields]: the tuples of streams of the same fields, merged in the
 * order of the field. The merge operator has no typecheck in this build, so adding it to an
 * application fails with an error at the expression.
 */
public class SSQLMergeExpression extends SSQLExpression {

    private final List<SSQLStream> streams = new ArrayList<SSQLStream>();
    private final Schema outputSchema;

    public SSQLMergeExpression(List streams, LocatedString field, List groupBy) throws StreamBaseException {
        for (Object o : streams) {
            this.streams.add((SSQLStream) o);
        }
        if (this.streams.isEmpty()) {
            throw new SSQLException("MERGE needs at least one stream", field);
        }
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
        for (Object g : groupBy) {
            if (!outputSchema.hasField(g.toString())) {
                throw new SSQLException(Msg.format("Field {0} is not in the merged streams", g), field);
            }
        }
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        throw noOperator("merge");
    }
}
