package com.melnodor.sb.eventflow;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.typecheck.BSortTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks a bsort operator: the order-on expression over the fields of its one input, and the
 * sort range, a number of tuples. The output has the schema of the input.
 */
@TypeChecker(BSortParamsIr.TYPE)
public class BSortTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        if (!requireInputs(1) | !requireOutputs(1)) {
            return null;
        }
        BSortParamsIr params = (BSortParamsIr) ctxt.getOperatorIr().getOpParams();
        if (!errorIfTrue(params.sortType().get() == BSortParamsIr.SortType.DESCENDING, params.sortType(),
                Messages.getString("App.Operator.BSort.AscendingOnly"))) {
            return null;
        }
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        LocatedString orderOn = params.orderOn().getLocated();
        LocatedString sortRange = params.sortRange().getLocated();
        try {
            CExpr order = exprCtxt.parse(orderOn);
            Interval range = Interval.parse(CType.INT, sortRange);
            StorageMethod storage = params.getAttrStorageMethod().get();
            return new BSortTypecheckInfo(ctxt.getInputSchema(INPUT(0)), order, null, false, range, storage);
        } catch (ExprException e) {
            getErrors().error(e);
            return null;
        }
    }
}
