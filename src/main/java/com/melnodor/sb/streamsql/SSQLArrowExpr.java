/*
 * An arrow expression sets up the source so that it writes the intermediate stream, then attaches
 * the consumer to read it.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * {@code expression => consumer}: the expression writes an anonymous stream that the consumer
 * reads.
 */
public class SSQLArrowExpr extends SSQLExpression {

    private final SSQLExpression source;
    private final Stream stream;
    private final SSQLStreamConsumer consumer;

    public SSQLArrowExpr(SSQLExpression source, Stream stream, SSQLStreamConsumer consumer) {
        this.source = source;
        this.stream = stream;
        this.consumer = consumer;
    }

    @Override
    public Schema getOutputSchema() {
        return consumer.getOutputSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        // The source runs first so that the stream it fills is in place when the consumer takes it
        // by its tuple handle and renamed form.
        source.modifyApp(app, stream);
        consumer.modifyApp(app, stream.getTupleHandle(), app.takeRenamedStream(stream), output);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        // The error stream is passed to both sides so that each operator they create reports to
        // it.
        super.setErrorStream(s, l);
        source.setErrorStream(s, l);
        consumer.setErrorStream(s, l);
    }
}
