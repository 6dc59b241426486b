/*
 * Checks a lock operator with one input and one output. It fetches the lock set the operator
 * depends on and checks that there is one key expression per key field. It then parses each
 * expression over the input, coerces it to that field's type, and builds the info through
 * createInfo. Errors are recorded rather than thrown, and any error gives a null result.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.LockParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.typecheck.LockTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks lock operators: each tuple takes the lock of its lock set whose key the key expressions
 * give, one per field of the key schema of the lock set; tuples pass unchanged.
 */
@TypeChecker(LockParamsIr.TYPE)
public class LockTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        if (!requireInputs(1) | !requireOutputs(1)) {
            return null;
        }
        LockParamsIr params = (LockParamsIr) ctxt.getOperatorIr().getOpParams();
        LockSet lockSet;
        try {
            // A lock set that is missing or is not a LockSet is reported as a single error.
            lockSet = (LockSet) ctxt.getRequiredData(com.melnodor.sb.ir.parameters.LockSetDataParamsIr.TYPE);
        } catch (TypecheckException | ClassCastException e) {
            getErrors().error(this, Msg.format("Operator {0} needs a lock set", ctxt.getName()));
            return null;
        }
        List<LocatedString> keys = params.getKey();
        CType[] keyTypes = CUtil.toCTypes(lockSet.getKeySchema());
        // The i-th expression pairs with the i-th key type. So a key schema with two fields and
        // three key expressions fails here, before anything is parsed.
        if (!errorIfTrue(keys.size() != keyTypes.length, this, "Lock set {0} has {1} key fields, but {2} key expressions are given",
                lockSet.getName(), keyTypes.length, keys.size())) {
            return null;
        }
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        List<CExpr> exprs = new ArrayList<CExpr>();
        boolean ok = true;
        // Every expression is processed even after one fails, so all errors are recorded.
        for (int i = 0; i < keys.size(); ++i) {
            try {
                CExpr e = exprCtxt.parse(keys.get(i));
                // errorIfTrue returns true when the type can be coerced, and only then is the
                // coerced expression kept. As a result, every kept key already has its key field's
                // type.
                if (errorIfTrue(!Coercer.canCoerce(e.getType(), keyTypes[i]), keys.get(i),
                        Messages.getString("CannotCoerceType1ToType2"), keys.get(i), e.getType(), keyTypes[i])) {
                    exprs.add(Coercer.coerce(e, keyTypes[i]));
                } else {
                    ok = false;
                }
            } catch (ExprException e) {
                getErrors().error(e);
                ok = false;
            }
        }
        // The input schema is passed through as the output schema.
        return ok ? createInfo(ctxt.getInputSchema(INPUT(0)), lockSet, new CExprList(exprs)) : null;
    }

    /** The typecheck info of the operator, given its input schema, lock set and key expressions. */
    protected TypecheckInfo createInfo(Schema input, LockSet lockSet, CExprList keys) {
        // Subclasses can override this to build a different info from the same checked parts.
        return new LockTypecheckInfo(input, lockSet, keys, StorageMethod.HEAP);
    }
}
