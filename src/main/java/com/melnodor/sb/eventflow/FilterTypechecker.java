/*
 * Checks that a filter has one input and as many outputs as it has predicates, plus one for the
 * no-match port. It parses each predicate against the input fields, requires each to be boolean,
 * and builds the filter info. Every predicate is parsed even after one fails, so all errors are
 * recorded in one pass, and any error gives a null result. The no-match port gets an always-true
 * predicate placed last, so that it pairs with the last output port.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.FilterParamsIr;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks a filter operator: one boolean predicate over the fields of its input per output
 * port, plus, when asked for, a last port taking the tuples no predicate matched. Every output
 * has the schema of the input.
 */
@TypeChecker(FilterParamsIr.TYPE)
public class FilterTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        FilterParamsIr params = (FilterParamsIr) ctxt.getOperatorIr().getOpParams();
        List<LocatedString> predicates = params.getPredicateList();
        // A null setting counts as false, since Boolean.TRUE.equals is false for null.
        boolean noMatchPort = Boolean.TRUE.equals(params.autogenNomatchPort().get());
        // For example, two predicates with the no-match port give three outputs.
        int outputs = predicates.size() + (noMatchPort ? 1 : 0);
        // The non-short-circuit | runs both checks, so a wrong input count and a wrong output
        // count are both recorded.
        if (!requireInputs(1) | !requireOutputs(outputs)) {
            return null;
        }
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        List<CExpr> exprs = new ArrayList<CExpr>();
        boolean ok = true;
        for (LocatedString predicate : predicates) {
            try {
                CExpr expr = exprCtxt.parse(predicate);
                // errorIfTrue returns true when the type coerces to boolean, so ok turns false at
                // the first non-boolean predicate and stays false. The expression is still added,
                // because the whole list is dropped when ok is false.
                ok &= errorIfTrue(!Coercer.canCoerce(expr.getType(), CType.BOOL), predicate,
                        Messages.getString("ExpressionMustBeBoolean"), predicate);
                exprs.add(expr);
            } catch (ExprException e) {
                getErrors().error(e);
                ok = false;
            }
        }
        if (!ok) {
            return null;
        }
        if (noMatchPort) {
            // This gives the list one entry per output: in the three-output example the predicates
            // become [p0, p1, true].
            exprs.add(CValue.literal(true));
        }
        Schema[] outputSchemas = new Schema[outputs];
        // Every slot holds the same input schema object.
        Arrays.fill(outputSchemas, ctxt.getInputSchema(INPUT(0)));
        return new FilterTypecheckInfo(outputSchemas, new CExprList(exprs), StorageMethod.HEAP);
    }
}
