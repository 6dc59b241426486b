/*
 * Base of every statement and expression object. It stores the text location and the error stream,
 * and it builds operators through one shared path. The createOperator overloads all end in the
 * Stream-array form taking a Typecheck: it names and creates the operator, attaches the ports in
 * order, applies the error stream, adds the operator to the application, and only then asks for
 * the typecheck result, so that expressions can be rewritten onto the new input ports with
 * inputHandle and rewrite.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of a StreamSQL application (a statement or an expression): it knows where it stands in
 * the text and the error stream its operators write to, and creates operators in the application.
 */
public abstract class SSQLElement implements LocatedItem {

    private Location location;
    private Stream errorStream;

    @Override
    public Location getLocation() {
        // Never returns null: an unset location reads as NOWHERE.
        return location == null ? Location.NOWHERE : location;
    }

    /**
     * @return true once a location other than {@link Location#NOWHERE} is set
     */
    public boolean hasLocation() {
        // Setting NOWHERE explicitly still counts as having no location.
        return location != null && location != Location.NOWHERE;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Locates this element at the tree of the node.
     */
    public void setLocation(AST ast) {
        // A null tree clears the location, which getLocation then reports as NOWHERE.
        this.location = ast == null ? null : LocUtil.fromAST(ast);
    }

    /**
     * Makes the operators of this element write their errors to the stream.
     *
     * @throws SSQLException if the stream is null (not declared), or another error stream is set
     *         already
     */
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        if (s == null) {
            throw new SSQLException("Unknown error stream", l);
        }
        // Setting the same stream again is allowed; only a second, different stream fails.
        if (errorStream != null && errorStream != s) {
            throw new SSQLException(Msg.format("An error stream ({0}) is already set", errorStream.getName()), l);
        }
        this.errorStream = s;
    }

    public Stream getErrorStream() {
        return errorStream;
    }

    /**
     * @return the predicate (of a WHERE or HAVING clause), or null if there is none
     * @throws SSQLException if it is not of type bool
     */
    protected static CExpr requireBoolean(CExpr predicate) throws SSQLException {
        // A null predicate passes through, so callers can hand over an absent clause without
        // checking it first.
        if (predicate != null && !Coercer.canCoerce(predicate.getType(), CType.BOOL)) {
            throw new SSQLException(Msg.format("The expression {0} must be of type bool", predicate.getStringRep()),
                    predicate);
        }
        return predicate;
    }

    /**
     * Adds an operator of the given type and typecheck result to the application: it reads the
     * input stream (if any), writes the output stream (if any) and the error stream of this
     * element.
     *
     * @return the operator
     */
    protected Operator createOperator(SSQLApplication app, String type, TypecheckInfo ti, Stream input,
            Stream output) throws StreamBaseException {
        // A null stream becomes an empty array, so an operator can have no input or no output.
        return createOperator(app, type, ti, input == null ? new Stream[0] : new Stream[] { input },
                output == null ? new Stream[0] : new Stream[] { output });
    }

    /**
     * Adds an operator reading the inputs in order and writing the outputs in order.
     */
    protected Operator createOperator(SSQLApplication app, String type, final TypecheckInfo ti, Stream[] inputs,
            Stream[] outputs) throws StreamBaseException {
        // Wraps a ready-made result in a callback that ignores the operator, for results that do
        // not refer to the ports.
        return createOperator(app, type, new Typecheck() {
            @Override
            public TypecheckInfo typecheck(Operator op) {
                return ti;
            }
        }, inputs, outputs);
    }

    /**
     * Adds an operator reading the input (if any) and writing the output (if any), whose
     * typecheck result is made once its ports exist.
     */
    protected Operator createOperator(SSQLApplication app, String type, Typecheck typecheck, Stream input,
            Stream output) throws StreamBaseException {
        return createOperator(app, type, typecheck, input == null ? new Stream[0] : new Stream[] { input },
                output == null ? new Stream[0] : new Stream[] { output });
    }

    /**
     * What gives the typecheck result of an operator once its ports exist, so that its
     * expressions can refer to the tuples of its input ports.
     */
    protected interface Typecheck {
        TypecheckInfo typecheck(Operator op) throws StreamBaseException;
    }

    /**
     * Adds an operator reading the inputs in order and writing the outputs in order, whose
     * typecheck result is made once its ports exist.
     */
    protected Operator createOperator(SSQLApplication app, String type, Typecheck typecheck, Stream[] inputs,
            Stream[] outputs) throws StreamBaseException {
        // The name is generated from the type, so several operators of one type in one application
        // get distinct names.
        Operator op = new Operator(app, LocatedString.wrap(app.generateName(type), this), type, null, null);
        op.setLocation(getLocation());
        // Port i is the i-th stream in the array, which is what inputHandle(op, i) and toInputs
        // rely on.
        for (Stream in : inputs) {
            op.addInputStream(in);
        }
        for (Stream out : outputs) {
            op.addOutputStream(app, out.getLocatedName());
        }
        // Without an error stream the operator keeps whatever error handling the Operator class
        // sets by default.
        if (errorStream != null) {
            // All the operators of a statement send their errors to its error stream.
            errorStream.setErrorStream(true);
            op.setErrorStream(errorStream);
        }
        // The operator is added and wired before the callback runs, because callbacks read
        // op.getInput(port) to rewrite their expressions.
        app.addItem(op);
        TypecheckInfo ti = typecheck.typecheck(op);
        // A null result leaves the operator with no typecheck result set.
        if (ti != null) {
            op.setTypecheckInfo(ti);
        }
        return op;
    }

    /**
     * @return the handle of the tuples of the operator's input port
     */
    protected static TupleHandle inputHandle(Operator op, int port) {
        return op.getInput(port).getTupleHandle();
    }

    /**
     * @return the expression with its references to the fields of one tuple moved to another
     *         (from those the walker bound it to, to those of an operator's input port)
     */
    @SuppressWarnings("unchecked")
    protected static <T extends AggregateExpr> T rewrite(T expr, TupleHandle from, TupleHandle to) {
        // Returns the same object when there is nothing to move, either when the expression is
        // null or when both handles are the same.
        return expr == null || from == to ? expr : (T) expr.rewrite(from, to, null);
    }

    /**
     * As {@link #rewrite(AggregateExpr, TupleHandle, TupleHandle)}, for each expression.
     */
    protected static <T extends AggregateExpr> List<T> rewrite(List<T> exprs, TupleHandle from, TupleHandle to) {
        if (exprs == null) {
            return null;
        }
        // Builds a new list, so the caller's list is left unchanged and null entries stay null.
        List<T> ret = new ArrayList<T>(exprs.size());
        for (T e : exprs) {
            ret.add(rewrite(e, from, to));
        }
        return ret;
    }

    /**
     * @return the error for an operator kind whose typecheck this build lacks
     */
    protected SSQLException noOperator(String kind) {
        return new SSQLException(Msg.format("The {0} operator can not be built: its typecheck is not available", kind),
                this);
    }

    /**
     * Binds the targets as simple expressions.
     *
     * @return the schema they give
     */
    protected static com.melnodor.sb.Schema bindTargets(com.melnodor.sb.expr.TargetList target,
            com.melnodor.sb.expr.ExprContext ctxt, java.util.List<com.melnodor.sb.expr.TargetedSimpleExpr> into)
            throws SSQLException {
        try {
            // The bound expressions are added to the caller's list even when the schema check that
            // follows then fails.
            into.addAll(target.bindSimpleExprs(ctxt));
            return TypecheckInfo.createValidatedSchema(target,
                    new java.util.ArrayList<com.melnodor.sb.expr.TargetedExpr>(into), false);
        } catch (SSQLException e) {
            throw e;
        } catch (StreamBaseException e) {
            // Other errors are wrapped and located at themselves if they carry a location, and at
            // the target list otherwise.
            throw new SSQLException(e, e.hasLocation() ? e : target); // at the expression in error
        }
    }
}
