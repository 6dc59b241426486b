/*
 * Turns a parenthesized expression into a readable stream. Binding uses the inner expression's
 * output schema and a handle of its own, named after the alias. On the first getStream call the
 * expression is built into an anonymous stream, and every later call returns that same stream.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * A stream expression in parentheses read by another expression: its tuples go to an anonymous
 * stream of the application.
 */
public class SSQLStreamSubQuery extends SSQLStream {

    private final SSQLExpression expr;
    private final TupleHandle handle;
    private Stream stream;

    public SSQLStreamSubQuery(SSQLExpression expr, String alias) {
        super(alias, expr.getLocation());
        this.expr = expr;
        // The handle is made once, under the alias or "subquery", and remains the one that
        // expressions are bound to.
        this.handle = new TupleHandle(getName());
    }

    @Override
    public String getName() {
        return getAlias() != null ? getAlias() : "subquery";
    }

    @Override
    public Schema getSchema() {
        return expr.getOutputSchema();
    }

    @Override
    public TupleHandle getTupleHandle() {
        return handle;
    }

    @Override
    public Stream getStream(SSQLApplication app) throws StreamBaseException {
        // Building only once keeps two readers of the subquery from adding its operators twice.
        if (stream == null) {
            stream = app.createAnonymousStream(getAlias() != null ? getAlias() : "subquery", expr);
            // The schema is set before modifyApp, so the inner operators write to a stream whose
            // schema is known.
            stream.setSchema(expr.getOutputSchema());
            expr.modifyApp(app, stream);
            // The stream kept is the one takeRenamedStream returns, which may differ from the
            // anonymous one created above.
            stream = app.takeRenamedStream(stream);
        }
        return stream;
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        expr.setErrorStream(s, l);
    }
}
