/*
 * Connects an expression to a stream declared earlier. modifyApp checks that nothing writes the
 * stream yet, gives the stream the expression's schema or checks the two against each other, and
 * then lets the expression build its operators into that stream.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * expression INTO stream: the expression writes a stream declared before. A stream declared without
 * schema takes that of the expression; one declared with a schema must get the same fields.
 */
public class SSQLIntoStatement extends SSQLStatement {

    private final SSQLExpression expr;
    private final Stream stream;
    private final Location streamLocation;

    public SSQLIntoStatement(SSQLExpression expr, Stream stream, Location streamLocation) {
        this.expr = expr;
        this.stream = stream;
        this.streamLocation = streamLocation;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // Any existing source means another statement already writes this stream, so a second
        // writer is refused.
        if (stream.getSource() != null) {
            throw new SSQLException(Msg.format("Stream {0} is written already", stream.getName()), streamLocation);
        }
        // An undeclared schema is taken from the expression; if the expression's schema is null
        // too, the stream stays without one.
        if (stream.getSchema() == null) {
            stream.setSchema(expr.getOutputSchema());
        } else if (expr.getOutputSchema() != null && !stream.getSchema().sameFieldsAs(expr.getOutputSchema())) {
            throw new SSQLException(Msg.format("Stream {0} has the schema {1}, but the expression gives {2}",
                    stream.getName(), stream.getSchema().toHumanString(), expr.getOutputSchema().toHumanString()),
                    streamLocation);
        }
        // Runs after the schema is settled, so the expression's operators write a stream that
        // already has its schema.
        expr.modifyApp(app, stream);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The expression builds the operators, so it needs the statement's error stream too.
        expr.setErrorStream(s, l);
    }
}
