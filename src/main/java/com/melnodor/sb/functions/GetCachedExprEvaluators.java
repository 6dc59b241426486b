/*
 * Function node that takes no arguments and produces a string. For code generation it emits a call
 * to the module instance's getter for its cached-evaluator string representation. Direct
 * evaluation against a runtime environment goes through calculateCurrentValue, which defers to the
 * inherited evaluation and handles any exception locally.
 */
package com.melnodor.sb.functions;

import java.util.List;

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

public class GetCachedExprEvaluators extends CFunction {

    public GetCachedExprEvaluators(Location loc) {
        super(loc, CType.STRING);
    }

    @Override
    public boolean isModuleInstanceRequired() {
        return true;
    }

    public static final String NAME = "getCachedExprEvaluatorsStringRep";
    @Override
    public String getFunctionName() {
        return NAME;
    }
    
    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
      try {
        return super.calculateCurrentValue(env);
      } catch (Exception e) {
        Msg.debug(e);
        return false;
      }
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.STRING.fromExternalExpression(block, 
                CStandardFunctions.callGetter(block.getModule(), "getCachedExprEvaluatorsStringRep"));
    } 

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The node has no children, so the same instance is returned as its copy.
        return this;
    }
}
