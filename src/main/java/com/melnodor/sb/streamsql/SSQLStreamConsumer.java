/*
 * Base for the right side of an arrow. getOutputSchema gives what the whole arrow expression
 * outputs, and modifyApp receives the handle the consumer's expressions were bound to, so that
 * they can be rewritten onto the operators it adds between input and output.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;

/**
 * What reads the stream on the right of an arrow ({@code expression => consumer}) and writes the
 * result of the whole arrow expression.
 */
public abstract class SSQLStreamConsumer extends SSQLElement {

    /**
     * @return the schema the consumer writes
     */
    public abstract Schema getOutputSchema();

    /**
     * Adds the operators reading the input stream and writing the output stream.
     *
     * @param boundTo the handle the consumer's expressions refer to the input tuples by
     */
    public abstract void modifyApp(SSQLApplication app, TupleHandle boundTo, Stream input, Stream output)
            throws StreamBaseException;

    /**
     * Returns this so that it can be chained.
     */
    public SSQLStreamConsumer setLocationFrom(AST n) {
        setLocation(n);
        // Chaining lets the walker locate the consumer in the same expression that returns it.
        return this;
    }
}
