/*
 * Wraps a stream that already exists in the application: schema, handle and stream all come from
 * it, and the alias changes only the name.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * A declared stream read by an expression, under its name or an alias.
 */
public class SSQLStreamRef extends SSQLStream {

    private final Stream stream;

    public SSQLStreamRef(Stream stream, String alias, Location location) {
        super(alias, location);
        this.stream = stream;
    }

    @Override
    public String getName() {
        return getAlias() != null ? getAlias() : stream.getName();
    }

    @Override
    public Schema getSchema() {
        return stream.getSchema();
    }

    @Override
    public TupleHandle getTupleHandle() {
        // The alias gets no handle of its own, so expressions refer to the stream's handle.
        return stream.getTupleHandle();
    }

    @Override
    public Stream getStream(SSQLApplication app) {
        // The stream is already part of the application, so nothing is added and app goes unused.
        return stream;
    }
}
