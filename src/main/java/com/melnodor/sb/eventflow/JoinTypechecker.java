/*
 * Checks a two-input, one-output join. It first validates the required parameters, then builds one
 * expression context in which both inputs are visible. It then builds a window for each side,
 * collects the output expressions, derives the output schema from them, and finally parses the
 * join predicate. Any StreamBaseException raised along the way is recorded and gives a null
 * result.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.ir.parameters.JoinParamsIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks a join operator: its two inputs are known as "left" (or "input1") and "right" (or
 * "input2") in the predicate and the output expressions; joined by values, each order-on field
 * is read from its own input. In delta mode the output has first the fields of both inputs, named
 * with the delta input prefix of each, then the output expressions.
 */
@TypeChecker(JoinParamsIr.TYPE)
public class JoinTypechecker extends OpTypechecker {

    /**
     * The names the two inputs go by in expressions, indexed by port.
     */
    private static final String[] SIDES = { "left", "right" };

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        // The | checks both counts, so both errors are recorded even when the first check fails.
        if (!requireInputs(2) | !requireOutputs(1)) {
            return null;
        }
        JoinParamsIr params = (JoinParamsIr) ctxt.getOperatorIr().getOpParams();
        // Comparing the error count before and after validation tells whether validation added any
        // errors, without being misled by errors recorded earlier.
        int errorCount = getErrors().errors().size();
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        if (getErrors().errors().size() > errorCount) {
            return null;
        }
        JoinTypecheckInfo.JoinByType joinBy = Loc.unwrap(params.getJoinBy());
        // The left input is visible as "left"; the next line adds the right input under both
        // "right" and "input2".
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), SIDES[0]);
        exprCtxt.addFieldReferences(SIDES[1], "input2", ctxt.getInputTupleItem(INPUT(1)));
        try {
            // Both windows share the single timeout parameter.
            JoinTypecheckInfo.Window left = window(joinBy, INPUT(0), params.getWindowSizeLeft(),
                    params.getOrderOnFieldLeft(), params.getTimeout());
            JoinTypecheckInfo.Window right = window(joinBy, INPUT(1), params.getWindowSizeRight(),
                    params.getOrderOnFieldRight(), params.getTimeout());
            List<TargetedExpr> outputs = new ArrayList<TargetedExpr>();
            // An unset delta mode counts as false.
            if (Boolean.TRUE.equals(Loc.unwrap(params.getDeltaMode()))) {
                for (int port = 0; port < 2; port++) {
                    // A side with no prefix given uses an empty prefix, so its fields keep their
                    // own names.
                    String prefix = port < params.getDeltaInputPrefix().size()
                            ? LocatedString.unwrap(params.getDeltaInputPrefix().get(port)) : "";
                    for (Schema.Field f : ctxt.getInputSchema(port).getFields()) {
                        // For example, prefix "l_" and a left field price give an output field
                        // l_price whose expression is left.price. These delta fields come before
                        // the output expressions the operator lists.
                        outputs.add(output(exprCtxt, LocatedString.wrap(prefix + f.getName(), ctxt.getOperatorIr()),
                                LocatedString.wrap(SIDES[port] + "." + f.getName(), ctxt.getOperatorIr())));
                    }
                }
            }
            NamedValueMapIr exprs = params.getExprs();
            for (int i = 0; i < exprs.size(); i++) {
                outputs.add(output(exprCtxt, exprs.getKeys().get(i), exprs.getValues().get(i)));
            }
            // The output schema is built and validated from the outputs in their order, and this
            // happens before the predicate is parsed.
            Schema outputSchema = TypecheckInfo.createValidatedSchema(this, outputs, false);
            CExpr predicate = exprCtxt.parse(params.getPredicate());
            return new JoinTypecheckInfo(outputSchema, joinBy, left, right, predicate, new CExprList(outputs), this);
        } catch (StreamBaseException e) {
            getErrors().error(e);
            return null;
        }
    }

    private static TargetedExpr output(ExprContext exprCtxt, LocatedString name, LocatedString expr)
            throws StreamBaseException {
        // Parses the expression in the shared two-sided context and targets it at the given field
        // name.
        return new TargetedSimpleExpr(expr, exprCtxt.parse(expr), new NamedAsTarget(name));
    }

    /**
     * @return the window of the input, whose order-on field (joined by values) is read from it alone
     */
    private JoinTypecheckInfo.Window window(JoinTypecheckInfo.JoinByType joinBy, int port, LocatedString size,
            LocatedString orderOn, LocatedString timeout) throws StreamBaseException {
        // Only a join by values needs an order-on expression; for every other join type it stays
        // null.
        CExpr value = null;
        if (joinBy == JoinTypecheckInfo.JoinByType.VALUES) {
            if (Util.isEmpty(orderOn)) {
                // A join by values with no order-on field stops here, with an error naming the
                // left or right parameter.
                throw new TypecheckException(this, Msg.format("A join by values needs parameter \"{0}\"",
                        port == 0 ? JoinParamsIr.left("order-on-field") : JoinParamsIr.right("order-on-field")));
            }
            // The order-on field is parsed in a context holding only its own input, named left or
            // right, so it cannot refer to the other side.
            value = ctxt.newExprContextForInput(port, SIDES[port]).parse(orderOn);
        }
        return new JoinTypecheckInfo.Window(joinBy, size, value, timeout);
    }
}
