/*
 * Base of select expressions. It holds the source stream, the bound target list and the schema
 * derived from that list, plus helpers that add map and filter operators to an application.
 * Expressions are bound against the source stream's tuple handle. When an operator is created they
 * are rewritten onto that operator's input handle, so one expression list can serve any operator
 * built from it. setTargets must run before outputSchema, simpleTargets or addMap are relied on;
 * until then the targets are empty and the schema is null.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.typecheck.MapTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A SELECT over a stream: its target list gives the output schema. Subclasses build the operators
 * that compute it (a map, with a filter for WHERE; an aggregate over windows; a query of a
 * table; an iterate for FOREACH).
 */
public abstract class SSQLAbstractSelect extends SSQLExpression {

    /**
     * May be null, which populateWithInputReferences and setErrorStream tolerate. addMap and
     * addFilter need it non-null, because they take its tuple handle.
     */
    protected final SSQLStream stream;
    /** The handle of the tuple the select outputs, as INSERT and UPDATE refer to it. */
    private final TupleHandle inputHandle = new TupleHandle("_SB_intermediate");
    /**
     * Starts as an empty list, so getTargets returns an empty list rather than null before
     * setTargets runs.
     */
    protected List<TargetedExpr> targets = Collections.emptyList();
    protected Schema outputSchema;

    protected SSQLAbstractSelect(SSQLStream stream) {
        this.stream = stream;
    }

    public SSQLStream getStream() {
        return stream;
    }

    /**
     * @return the bound expressions of the target list, in order
     */
    public List<TargetedExpr> getTargets() {
        return targets;
    }

    /**
     * @return the handle under which statements built on this select refer to its output tuple
     */
    public TupleHandle getInputHandle() {
        return inputHandle;
    }

    /**
     * Makes the fields of the stream the select reads known in the context, under its name.
     */
    public void populateWithInputReferences(ExprContext ctxt) {
        // Skipped when there is no stream or its schema is not yet known; the context then gets
        // none of these fields.
        if (stream != null && stream.getSchema() != null) {
            ctxt.addFieldReferences(stream.getTupleHandle(), stream.getSchema(), stream.getName(),
                    stream.getAlias());
        }
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    /**
     * Sets the targets and the output schema they give.
     */
    protected void setTargets(List<? extends TargetedExpr> bound, LocatedItem loc) throws SSQLException {
        // The targets are copied into an unmodifiable list, so neither the caller nor users of
        // getTargets can change them afterwards.
        this.targets = Collections.unmodifiableList(new ArrayList<TargetedExpr>(bound));
        try {
            // The schema follows the targets in order. If validation fails, the error is reported
            // as an SSQLException at loc; by then the targets are already replaced, while
            // outputSchema keeps its previous value.
            this.outputSchema = TypecheckInfo.createValidatedSchema(loc, this.targets, false);
        } catch (StreamBaseException e) {
            throw new SSQLException(e, loc);
        }
    }

    @Override
    public void setErrorStream(Stream s, com.melnodor.sb.util.Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The source stream gets the same error stream and location as this expression.
        if (stream != null) {
            stream.setErrorStream(s, l);
        }
    }

    /**
     * @return the simple expressions of the targets
     */
    protected List<TargetedSimpleExpr> simpleTargets() {
        List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>();
        for (TargetedExpr e : targets) {
            // Every target must be a TargetedSimpleExpr; a target of any other kind throws
            // ClassCastException here.
            ret.add((TargetedSimpleExpr) e);
        }
        return ret;
    }

    /**
     * Adds a map operator computing the targets from the input, which has the fields of the stream
     * the select reads.
     */
    protected void addMap(SSQLApplication app, Stream in, Stream out) throws StreamBaseException {
        final TupleHandle from = stream.getTupleHandle();
        // inputHandle(op, 0) depends on the operator being created, so the targets are rewritten
        // inside the lambda, from the source stream's handle to that operator's first input.
        createOperator(app, "map", op -> new MapTypecheckInfo(outputSchema,
                new CExprList(rewrite(simpleTargets(), from, inputHandle(op, 0))), StorageMethod.HEAP), in, out);
    }

    /**
     * Adds a filter operator with one output for each predicate, each with the schema of the input.
     * A tuple goes to the output of the first predicate it satisfies.
     *
     * @return the output streams, one for each predicate
     */
    protected Stream[] addFilter(SSQLApplication app, Stream in, List<CExpr> predicates)
            throws StreamBaseException {
        // A fresh array of nulls makes every output an anonymous stream.
        return addFilter(app, in, predicates, new Stream[predicates.size()]);
    }

    /**
     * As {@link #addFilter(SSQLApplication, Stream, List)}, writing the given streams; anonymous
     * streams are made for the null ones.
     */
    protected Stream[] addFilter(SSQLApplication app, Stream in, List<CExpr> predicates, Stream[] outs)
            throws StreamBaseException {
        // The schema array is sized by the predicates, but the loop runs over outs, so both must
        // have the same length. Every output gets the input's schema.
        final Schema[] schemas = new Schema[predicates.size()];
        for (int i = 0; i < outs.length; ++i) {
            if (outs[i] == null) {
                outs[i] = app.createAnonymousStream("filtered", this);
            }
            schemas[i] = in.getSchema();
        }
        final TupleHandle from = stream.getTupleHandle();
        // Predicates are rewritten from the source stream's handle to the operator's first input,
        // and the one input feeds all the outputs.
        createOperator(app, "filter", op -> new FilterTypecheckInfo(schemas,
                new CExprList(rewrite(predicates, from, inputHandle(op, 0))), StorageMethod.HEAP), new Stream[] { in },
                outs);
        // The array passed in is returned, with its null entries now filled in.
        return outs;
    }
}
