/*
 * Shared base for string functions, with either no argument or one argument, whose value is a
 * generated name. Subclasses supply doGetName, and calculateImpl wraps its expression as an
 * external string value. calculateCurrentValue logs any exception at debug level and substitutes
 * "<UNKNOWN>". Every subclass inherits the declaration that a module instance is required.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

abstract class GetGeneratedNameFunctions extends CFunction {

    GetGeneratedNameFunctions(Location loc) {
        super(loc, CType.STRING);
    }

    GetGeneratedNameFunctions(Location loc, AggregateExpr eventflowName) {
        super(loc, CType.STRING, eventflowName);
    }

    /**
     * Called during code generation with the current block. The returned expression is passed to
     * fromExternalExpression, not fromStringExpression.
     */
    abstract Expr doGetName(GenerationContext block);

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
      try {
        return super.calculateCurrentValue(env);
      } catch (Exception e) {
        Msg.debug(e);
        return "<UNKNOWN>";
      }
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.STRING.fromExternalExpression(block, doGetName(block));
    } 

    @Override
    public boolean isModuleInstanceRequired() {
        return true;
    }
}
