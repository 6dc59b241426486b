/*
 * Checks in a fixed order: one input and one output, ascending sort only, then parses order-on
 * against the input fields. by-value is read from the legacy parameters, and the range is parsed
 * with the order-on type when by-value holds, else as an int count of tuples. Group-by is read
 * through AggregateTypechecker.groupBy, and a failure is reported and gives no info.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.typecheck.BSortTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;

import java.util.LinkedHashMap;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks a bsort operator: the order-on expression over the fields of its one input, the
 * group-by expressions (each group is sorted apart), and the sort range, a number of tuples or,
 * with by-value, an interval of the order-on value. The output has the schema of the input.
 */
@TypeChecker(BSortParamsIr.TYPE)
public class BSortTypechecker extends OpTypechecker {
    private static final Desc<Boolean> BY_VALUE = new Desc<Boolean>("by-value", false);

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        // The non-short-circuit | evaluates both requirement checks even when the first one fails.
        if (!requireInputs(1) | !requireOutputs(1)) {
            return null;
        }
        BSortParamsIr params = (BSortParamsIr) ctxt.getOperatorIr().getOpParams();
        // errorIfTrue returns false when the condition held and the error was recorded, so a
        // descending sort stops here with the ascending-only message.
        if (!errorIfTrue(params.sortType().get() == BSortParamsIr.SortType.DESCENDING, params.sortType(),
                Messages.getString("App.Operator.BSort.AscendingOnly"))) {
            return null;
        }
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        LocatedString orderOn = params.orderOn().getLocated();
        LocatedString sortRange = params.sortRange().getLocated();
        try {
            CExpr order = exprCtxt.parse(orderOn);
            AttrBool byValue = new AttrBool(BY_VALUE, params);
            byValue.visit(new XmlVisitorIr.In(new LinkedHashMap<String, LocatedString>(params.getLegacyParams()), params));
            // With by-value the range is an interval of the order-on type, so a double order-on
            // takes a double range; without it the range counts tuples as an int.
            Interval range = Interval.parse(byValue.get() ? order.getType() : CType.INT, sortRange);
            CExprList groupBy = new CExprList();
            for (LocatedString g : AggregateTypechecker.groupBy(params)) {
                groupBy.add(exprCtxt.parse(g));
            }
            StorageMethod storage = params.getAttrStorageMethod().get();
            // An empty group-by is passed as null rather than as an empty list; storage comes from
            // the operator's own storage-method attribute.
            return new BSortTypecheckInfo(ctxt.getInputSchema(INPUT(0)), order, groupBy.isEmpty() ? null : groupBy,
                    byValue.get(), range, storage);
        } catch (StreamBaseException e) {
            getErrors().error(e);
            return null;
        }
    }
}
