/*
 * A leaf pattern tying one runtime stream to the alias by which expressions refer to its fields.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.runtime.Stream;

/**
 * A pattern matching one event of a stream, named by an alias.
 */
public class StreamTemplate extends Template {

    private final Stream stream;
    private final String alias;

    public StreamTemplate(Stream stream, String alias) {
        this.stream = stream;
        this.alias = alias;
    }

    public Stream getStream() {
        return stream;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public void setupExprContext(ExprContext ctxt) {
        // Registers the stream's fields under the alias, not under the stream's name.
        ctxt.addFieldReferences(alias, stream);
    }

    @Override
    public String toString() {
        // Prints just the alias when it equals the stream's name, otherwise "name AS alias".
        return stream.getName().equals(alias) ? alias : stream.getName() + " AS " + alias;
    }
}
