package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks an aggregate operator: its window dimensions over its one input, then its target
 * list, bound as aggregate expressions over those dimensions, which gives its one output.
 */
@TypeChecker(AggregateParamsIr.TYPE)
public class AggregateTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        if (!requireInputs(1) | !requireOutputs(1)) {
            return null;
        }
        AggregateParamsIr params = (AggregateParamsIr) ctxt.getOperatorIr().getOpParams();
        AggregateContext aggrCtxt = ctxt.newAggrExprContextForInput(INPUT(0), "input");
        LocatedString streamName = ctxt.getOperator().getInput(INPUT(0)).getStream().getLocatedName();
        List<WindowDimension> dimensions = new ArrayList<WindowDimension>();
        try {
            for (AggregateDimensionIr dimIr : params.getDimensions()) {
                WindowDimension d = WindowDimension.makeDimension(ctxt.getName().getString(), dimIr,
                        ctxt.newExprContext(), aggrCtxt, aggrCtxt, streamName);
                dimensions.add(d);
                aggrCtxt.addDimension(d);
            }
            Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
            TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());
            if (targetList == null) {
                return null;
            }
            List<TargetedExpr> targets = targetList.bindAggregateExprs(aggrCtxt, new TargetList.BindContext());
            AggregateTypecheckInfo info = new AggregateTypecheckInfo(dimensions, targetList, false,
                    StorageMethod.HEAP);
            info.setupAggregate(targets, null);
            info.createOutputSchema(this);
            return info;
        } catch (TypecheckException e) {
            getErrors().error(e);
            return null;
        }
    }
}
