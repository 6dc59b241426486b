/*
 * Builds a join of two windowed streams. The public constructor binds the targets, requires
 * exactly one window per stream, both of tuples or both by value, and builds the join info from
 * the windows, the WHERE condition and the targets. modifyApp later adds one join operator and
 * rewrites that info from the handles in from onto the operator's two input handles. The protected
 * constructor sets only the streams and handles, so join must be set before getOutputSchema or
 * modifyApp is called.
 */
package com.melnodor.sb.streamsql;


import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT over a join of two windowed streams on a condition: a join operator whose windows are those
 * declared on the streams (both of tuples, or both on a field's values), whose predicate is the
 * WHERE condition and whose output is the targets, bound while the statement is walked.
 */
public class SSQLTjoinExpression extends SSQLExpression {

    private final SSQLStream left;
    private final SSQLStream right;
    /** The handles the expressions were bound to: those of the left and the right tuples. */
    private final TupleHandle[] from;
    /**
     * Filled by bindTargets; the join's output expressions are built from it.
     */
    protected final List<TargetedSimpleExpr> targets = new ArrayList<TargetedSimpleExpr>();
    /**
     * Set by the public constructor and read by getOutputSchema and modifyApp.
     */
    protected JoinTypecheckInfo join;

    public SSQLTjoinExpression(SSQLApplication app, ExprContext ctxt, SSQLWinSourceDecl left, SSQLWinSourceDecl right, CExpr where, TargetList target, Location location) throws StreamBaseException {
        // No right handle is given, so both streams keep their own handles.
        this(left.stream, right.stream, null);
        // The targets are bound before the windows are checked, so a target error is reported
        // first.
        Schema outputSchema = bindTargets(target, ctxt, targets);
        SSQLCreateWindow lw = onlyWindow(left, location);
        SSQLCreateWindow rw = onlyWindow(right, location);
        // The left window decides the kind of join, and the loop below holds both windows to it.
        JoinTypecheckInfo.JoinByType joinBy = lw.getType().getValue() == WindowTypes.VALUE
                ? JoinTypecheckInfo.JoinByType.VALUES : JoinTypecheckInfo.JoinByType.TUPLES;
        for (SSQLCreateWindow w : new SSQLCreateWindow[] { lw, rw }) {
            WindowTypes type = w.getType().getValue();
            // Example: a tuple window on the left gives TUPLES, so a value window on the right
            // fails; a window of any other type fails on either side.
            if (type != WindowTypes.TUPLE && type != WindowTypes.VALUE || (type == WindowTypes.VALUE) != (joinBy
                    == JoinTypecheckInfo.JoinByType.VALUES)) {
                throw new SSQLException("The windows of a join are both of tuples or both on a field's values", w);
            }
        }
        try {
            join = new JoinTypecheckInfo(outputSchema, joinBy, window(app, joinBy, lw, left.stream),
                    window(app, joinBy, rw, right.stream), where, new CExprList(targets), location);
        } catch (SSQLException e) {
            throw e;
        } catch (StreamBaseException e) {
            // Errors without a location of their own are placed at the left window.
            throw new SSQLException(e, e.hasLocation() ? e : (LocatedItem) lw);
        }
    }

    /**
     * A join of the streams, the right one's fields bound through rightHandle if not null.
     */
    protected SSQLTjoinExpression(SSQLStream left, SSQLStream right, TupleHandle rightHandle) {
        this.left = left;
        this.right = right;
        // rightHandle lets a subclass bind the right side under a handle other than the stream's
        // own.
        this.from = new TupleHandle[] { left.getTupleHandle(), rightHandle != null ? rightHandle : right.getTupleHandle() };
    }

    private static SSQLCreateWindow onlyWindow(SSQLWinSourceDecl source, Location location) throws SSQLException {
        // With no window the error is located at the statement; with two or more it is located at
        // the second window, the first one too many.
        if (source.getWindows().size() != 1) {
            throw new SSQLException(Msg.format("A join takes one window on each stream; {0} has {1}",
                    source.stream.getName(), source.getWindows().size()), source.getWindows().isEmpty() ? location
                    : source.getWindows().get(1).getLocation());
        }
        return source.getWindows().get(0);
    }

    /**
     * @return the join window of the declared window, whose values (joined by values) are those of
     *         its ON field
     */
    private static JoinTypecheckInfo.Window window(SSQLApplication app, JoinTypecheckInfo.JoinByType joinBy,
            SSQLCreateWindow w, SSQLStream stream) throws StreamBaseException {
        com.melnodor.sb.runtime.Window spec = w.getWindow();
        CExpr orderOn = null;
        if (joinBy == JoinTypecheckInfo.JoinByType.VALUES) {
            // When joining by values, the window's by-value field is parsed as an expression over
            // the stream's fields in a fresh context.
            ExprContext ctxt = app.newExprContext();
            ctxt.addFieldReferences(stream);
            orderOn = ctxt.parse(spec.getByValueField());
        }
        // When joining by tuples, orderOn stays null.
        return new JoinTypecheckInfo.Window(joinBy, spec.getSize(), orderOn, spec.getTimeout());
    }

    @Override
    public Schema getOutputSchema() {
        // The join's first output, the only one that modifyApp connects.
        return join.getOutputSchema(0);
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        // The left stream is input 0 and the right is input 1, matching the order of from.
        createOperator(app, "join", op -> join.rewrite(from, new TupleHandle[] { inputHandle(op, 0), inputHandle(op, 1) }),
                new Stream[] { left.getStream(app), right.getStream(app) }, new Stream[] { output });
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // Errors from the operators computing either input stream go to the same error stream.
        left.setErrorStream(s, l);
        right.setErrorStream(s, l);
    }
}
