/*
 * Zero-argument boolean function that asks the module to clear its cached expression evaluators,
 * and it requires a module instance. Generated code calls the module getter named
 * clearCachedExprEvaluators and converts its result to BOOL. Direct evaluation catches any
 * exception, logs it at debug level and returns false.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Clear any cached expression evaluators the runtime may have already compiled.
 */
public class ClearCachedExprEvaluators extends CFunction {

    public static final String NAME = "clearCachedExprEvaluators";

    public ClearCachedExprEvaluators(Location loc) {
        super(loc, CType.BOOL);
    }

    @Override
    public boolean isModuleInstanceRequired() {
        return true;
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException,
            EvalException {
        try {
            return super.calculateCurrentValue(env);
        } catch (Exception e) {
            Msg.debug(e);
            return Boolean.FALSE;
        }
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.BOOL.fromExternalExpression(block, CStandardFunctions.callGetter(block.getModule(), "clearCachedExprEvaluators"));
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // With no children there is nothing to replace, so the same node is returned.
        return this;
    }

}
