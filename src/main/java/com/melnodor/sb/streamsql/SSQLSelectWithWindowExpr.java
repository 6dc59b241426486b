/*
 * Builds the operators for a SELECT over one or more windows of a stream. While the statement is
 * walked, setupAggregateContext makes the window dimensions and GROUP BY entries known to the
 * walker's context, and setTargetList binds the targets there and fixes the output schema.
 * setupHavingContext then exposes that schema under havingHandle so that setHaving can bind
 * HAVING, which means setTargetList must come before setupHavingContext and modifyApp. modifyApp
 * adds an aggregate operator that binds everything again against the operator's own input handle;
 * only when HAVING is set does it also add a filter between an anonymous stream and the output.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SELECT over windows of a stream: an aggregate operator with one dimension for each window,
 * grouped by the GROUP BY expressions. A HAVING condition, over the output fields, adds a filter
 * after the aggregate.
 */
public class SSQLSelectWithWindowExpr extends SSQLAbstractSelect {

    private final SSQLApplication app;
    private final SSQLWinSourceDecl source;
    private final List<CExpr> groups;
    /**
     * Handle that HAVING's field references are bound to; modifyApp rewrites them from it onto the
     * filter operator's input.
     */
    private final TupleHandle havingHandle = new TupleHandle("SSQLHaving");
    /**
     * Kept so that modifyApp can bind the targets again in the operator's own context.
     */
    private TargetList targetList;
    /**
     * May stay null; it is handed to the aggregate only after being rewritten onto the operator's
     * input handle.
     */
    private CExpr where;
    private CExpr having;

    @SuppressWarnings("unchecked")
    public SSQLSelectWithWindowExpr(SSQLApplication app, SSQLWinSourceDecl source, SSQLStream stream,
            List groups) throws SSQLException {
        super(stream);
        this.app = app;
        this.source = source;
        // A null list means no GROUP BY; the new ArrayList keeps later changes to the caller's
        // list out of this statement.
        this.groups = groups == null ? Collections.<CExpr>emptyList() : new ArrayList<CExpr>(groups);
        // Without a window there is no dimension to aggregate over, so the statement is refused as
        // soon as it is built, located at the stream.
        if (source.getWindows().isEmpty()) {
            throw new SSQLException("A select over windows needs at least one window", stream);
        }
    }

    /**
     * Makes the dimensions of the windows and the group-by expressions known in the context the
     * targets, WHERE and HAVING are bound in.
     */
    public void setupAggregateContext(AggregateContext ctxt) throws SSQLException {
        // Dimensions are added first and groups second; the operator context in modifyApp repeats
        // this order.
        addDimensions(ctxt);
        if (!groups.isEmpty()) {
            ctxt.addGroupByEntries(groups);
        }
    }

    /**
     * @return the dimensions of the windows, bound in ctxt and made known there
     */
    private List<WindowDimension> addDimensions(AggregateContext ctxt) throws SSQLException {
        List<WindowDimension> dimensions = new ArrayList<WindowDimension>();
        for (SSQLCreateWindow w : source.getWindows()) {
            try {
                // makeDimension gets a fresh context with no dynamic variables as well as ctxt,
                // and the resulting dimension is then also registered in ctxt.
                WindowDimension d = WindowDimension.makeDimension(w.getWindow(), stream,
                        app.newExprContextWithNoDynamicVariables(), ctxt, ctxt, stream.getLocatedName());
                dimensions.add(d);
                ctxt.addDimension(d);
            } catch (SSQLException e) {
                // SSQLExceptions already carry a location and pass through unchanged; any other
                // failure is wrapped and located at the window that caused it.
                throw e;
            } catch (StreamBaseException e) {
                throw new SSQLException(e, w);
            }
        }
        return dimensions;
    }

    /**
     * Binds the targets as aggregate expressions; they give the output schema.
     */
    public void setTargetList(TargetList target, AggregateContext ctxt) throws SSQLException {
        this.targetList = target;
        try {
            setTargets(target.bindAggregateExprs(ctxt, new TargetList.BindContext()), target);
        } catch (SSQLException e) {
            throw e;
        } catch (TypecheckException e) {
            // A TypecheckException with no location of its own is placed at the target list as a
            // whole.
            throw new SSQLException(e, e.hasLocation() ? e : target); // at the expression in error
        }
    }

    public void setWhere(CExpr where) {
        this.where = where;
    }

    /**
     * Makes the output fields known in the context HAVING is bound in.
     */
    public void setupHavingContext(ExprContext ctxt) {
        // Needs the output schema, so it only works after setTargetList; HAVING therefore refers
        // to output fields, not input fields.
        ctxt.addFieldReferences(havingHandle, getOutputSchema(), "having");
    }

    public void setHaving(CExpr having) throws SSQLException {
        this.having = requireBoolean(having);
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        Stream in = stream.getStream(app);
        // With HAVING, the aggregate writes to an anonymous stream that the filter reads; without
        // it, the aggregate writes straight to the output.
        Stream aggregated = having == null ? output : app.createAnonymousStream("aggregated", this);
        // The handle that the statement's expressions were bound to while it was walked.
        final TupleHandle from = stream.getTupleHandle();
        createOperator(app, "aggregate", op -> {
            // the windows and targets bound again, on the operator's input
            TupleHandle to = inputHandle(op, 0);
            // A new context rather than the walker's, so every field reference points at the
            // operator's input handle to.
            AggregateContext ctxt = new AggregateContext(app.newExprContext());
            ctxt.addFieldReferences(to, stream.getSchema(), stream.getName());
            List<WindowDimension> dimensions = addDimensions(ctxt);
            // The GROUP BY expressions were bound to from, so they are rewritten onto to rather
            // than parsed again.
            List<CExpr> opGroups = rewrite(groups, from, to);
            if (!opGroups.isEmpty()) {
                ctxt.addGroupByEntries(opGroups);
            }
            // The third argument is true only when GROUP BY was given.
            AggregateTypecheckInfo info = new AggregateTypecheckInfo(dimensions, targetList, !groups.isEmpty(),
                    StorageMethod.HEAP);
            List<CExpr> keys = new ArrayList<CExpr>(opGroups);
            // a window partitioned by fields holds the tuples of its partition only: the fields
            // join the key that the aggregate keeps its windows by, as a group's
            for (SSQLCreateWindow w : source.getWindows()) {
                for (LocatedString attribute : w.getWindow().getPartitionAttributes()) {
                    // Partition fields are parsed as names in the operator's context. Example:
                    // GROUP BY a over a window partitioned by b gives keys [a, b].
                    keys.add(ctxt.parse(attribute));
                }
            }
            // The targets are bound afresh in ctxt, so they refer to the operator's input and to
            // the dimensions just added.
            info.setupAggregate(targetList.bindAggregateExprs(ctxt, new TargetList.BindContext()), keys);
            info.createOutputSchema(this);
            info.setWhere(rewrite(where, from, to));
            return info;
        }, in, aggregated);
        if (having != null) {
            // The filter's single input has the aggregate's output schema, and HAVING is moved
            // from havingHandle onto the filter's input handle.
            createOperator(app, "filter", op -> new com.melnodor.sb.typecheck.FilterTypecheckInfo(
                    new com.melnodor.sb.Schema[] { getOutputSchema() },
                    new com.melnodor.sb.expr.CExprList(rewrite(having, havingHandle, inputHandle(op, 0))),
                    StorageMethod.HEAP), aggregated, output);
        }
    }
}
