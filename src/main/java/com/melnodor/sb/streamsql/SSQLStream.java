/*
 * Base of the streams an expression reads. The schema and tuple handle are used for binding while
 * the statement is walked, and getStream is called only when the application is modified, so a
 * subclass may put off building anything until then.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * A stream read by a StreamSQL expression: a declared stream or a subquery. Expressions are bound
 * against its schema while the statement is walked; {@link #getStream} gives the stream of the
 * application that carries its tuples once the statement modifies the application.
 */
public abstract class SSQLStream extends SSQLAliasedTupleItem {

    /**
     * The alias may be null; subclasses then fall back to a name of their own.
     */
    protected SSQLStream(String alias, Location location) {
        super(alias, location);
    }

    /**
     * @return the stream of the application carrying the tuples, adding what computes them the
     *         first time it is asked for
     */
    public abstract Stream getStream(SSQLApplication app) throws StreamBaseException;

    /**
     * Makes the operators computing this stream write their errors to the stream.
     */
    public void setErrorStream(Stream s, Location l) throws SSQLException {
    }
}
