/*
 * Holds a stream predicate in two forms: the expression as written and, once parse succeeds, that
 * expression bound to the stream's fields. Calls must come in this order: construct the predicate,
 * attach it with Stream.setStreamPredicate, give the stream a schema, then call parse, which
 * checks that the expression has no aggregates and can be coerced to bool.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * A predicate on the tuples of a stream, written before the schema of the stream is known and
 * bound to it by {@link #parse()}.
 */
public class StreamPredicate implements LocatedItem {
    private final App app;
    private final SBExpr predicate;
    private Stream stream;
    private CExpr bound;

    /**
     * @param app the application of the stream
     * @param predicate the unbound predicate
     */
    public StreamPredicate(App app, SBExpr predicate) {
        this.app = app;
        this.predicate = predicate;
    }

    /**
     * Called by {@link Stream#setStreamPredicate}.
     */
    void setStream(Stream stream) {
        this.stream = stream;
    }

    public Stream getStream() {
        return stream;
    }

    /**
     * @return the predicate as written
     */
    public SBExpr getPredicate() {
        return predicate;
    }

    /**
     * @return the predicate bound to the fields of the stream, or null before {@link #parse()}
     */
    public CExpr getExpr() {
        return bound;
    }

    /**
     * Binds the predicate to the fields of its stream.
     * @throws TypecheckException if it does not bind or is not boolean
     */
    public CExpr parse() throws TypecheckException {
        // Without an attached stream, or a stream without a schema, there are no fields to bind
        // to, so parse fails early.
        if (stream == null || stream.getSchema() == null) {
            throw new TypecheckException(this, "A stream predicate needs a stream with a schema");
        }
        ExprContext ctxt = app.newExprContext();
        // Makes the stream's field names resolvable in the predicate.
        ctxt.addFieldReferences(stream);
        try {
            AggregateExpr e = predicate.bindSingle(ctxt);
            // bindSingle may yield an aggregate expression; only a plain compiled expression is
            // accepted here.
            if (!(e instanceof CExpr)) {
                throw new TypecheckException(this, "A stream predicate may not use aggregate functions");
            }
            bound = (CExpr) e;
        } catch (ExprException e) {
            // Binding errors are rethrown as type check errors, so callers handle a single
            // exception type.
            throw new TypecheckException(e);
        }
        // Any type that can be coerced to bool passes, not only bool itself.
        if (!Coercer.canCoerce(bound.getType(), CType.BOOL)) {
            throw new TypecheckException(this, Msg.format("The predicate on stream {0} must be of type bool, not {1}",
                    stream.getName(), bound.getType()));
        }
        return bound;
    }

    @Override
    public Location getLocation() {
        return predicate.getLocation();
    }
}
