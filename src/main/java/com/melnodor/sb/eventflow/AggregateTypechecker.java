/*
 * Builds the aggregate's expression context step by step, and the order matters. Each window
 * dimension is added to the context before the next is made, and the group-by expressions are
 * parsed, registered and marked constant before any target is bound. The targets of the output are
 * the group-by targets, when output, followed by the bound target list. Any StreamBaseException
 * along the way is reported and gives no info. The static groupBy reader is shared with
 * BSortTypechecker.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks an aggregate operator: its window dimensions over its one input, its group-by
 * expressions (each group has windows of its own), then its target list, bound as aggregate
 * expressions over those dimensions, which gives its one output: the group-by values first unless
 * output-group-by is false, then the targets.
 */
@TypeChecker(AggregateParamsIr.TYPE)
public class AggregateTypechecker extends OpTypechecker {
    private static final ListDesc<LocatedString> GROUP_BY = ListDesc.createParam("group-by", LocatedString.class);

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        // The non-short-circuit | evaluates both requirement checks even when the first one fails.
        if (!requireInputs(1) | !requireOutputs(1)) {
            return null;
        }
        AggregateParamsIr params = (AggregateParamsIr) ctxt.getOperatorIr().getOpParams();
        AggregateContext aggrCtxt = ctxt.newAggrExprContextForInput(INPUT(0), "input");
        LocatedString streamName = ctxt.getOperator().getInput(INPUT(0)).getStream().getLocatedName();
        List<WindowDimension> dimensions = new ArrayList<WindowDimension>();
        try {
            for (AggregateDimensionIr dimIr : params.getDimensions()) {
                // Each dimension is made against the context that already holds the earlier
                // dimensions, and is added to it before the next one is made.
                WindowDimension d = WindowDimension.makeDimension(ctxt.getName().getString(), dimIr,
                        ctxt.newExprContext(), aggrCtxt, aggrCtxt, streamName);
                dimensions.add(d);
                aggrCtxt.addDimension(d);
            }
            List<LocatedString> groupByText = groupBy(params);
            List<CExpr> groupBy = new ArrayList<CExpr>();
            for (LocatedString g : groupByText) {
                groupBy.add(aggrCtxt.parse(g));
            }
            // addGroupByEntries is called only when there is at least one group-by expression.
            if (!groupBy.isEmpty()) {
                aggrCtxt.addGroupByEntries(groupBy);
            }
            for (CExpr g : groupBy) {
                aggrCtxt.markVariableConstant(g);
            }
            Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
            TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());
            // parse was given the error collector, so a null result returns here without adding a
            // message of its own.
            if (targetList == null) {
                return null;
            }
            // the group-by values, if output, come first
            boolean outputGroupBy = params.outputGroupBy().get() && !groupBy.isEmpty();
            List<TargetedExpr> targets = new ArrayList<TargetedExpr>();
            // The loop runs only while outputGroupBy holds; each group-by text is parsed again,
            // this time as an aggregate expression, to make its target.
            for (int i = 0; outputGroupBy && i < groupBy.size(); i++) {
                TupleFieldRef field = groupBy.get(i).getInnerFieldReference();
                // When getInnerFieldReference finds a field, say one named sym, the target keeps
                // the name sym with the location of the expression; any other expression uses its
                // own name.
                targets.add(aggrCtxt.parseAggregate(groupByText.get(i)).createTargetedExpr(new NamedAsTarget(
                        field != null ? LocatedString.wrap(field.getFieldName(), groupBy.get(i)) : groupBy.get(i).getName())));
            }
            targets.addAll(targetList.bindAggregateExprs(aggrCtxt, new TargetList.BindContext()));
            AggregateTypecheckInfo info = new AggregateTypecheckInfo(dimensions, targetList, outputGroupBy,
                    StorageMethod.HEAP);
            // The group-by targets come before the bound targets in this list, and
            // createOutputSchema runs only after setupAggregate has them.
            info.setupAggregate(targets, groupBy);
            info.createOutputSchema(this);
            return info;
        } catch (StreamBaseException e) {
            getErrors().error(e);
            return null;
        }
    }

    /**
     * @return the group-by expressions of the operator: its parameters group-by.1, group-by.2 and
     *         so on (or the one group-by), which its parameters IR keeps as legacy parameters
     */
    static ListStringParamIr groupBy(BaseOpParamsIr params) throws StreamBaseException {
        // The visit reads from a copy of the legacy parameters in the same order, since
        // LinkedHashMap keeps insertion order, so the map held by the IR is left untouched.
        ListStringParamIr ret = new ListStringParamIr(GROUP_BY, params);
        ret.visit(new XmlVisitorIr.In(new LinkedHashMap<String, LocatedString>(params.getLegacyParams()), params));
        return ret;
    }
}
