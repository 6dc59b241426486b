/*
 * Function node that takes no arguments and yields the current module instance's container string.
 * Generation emits a call to the module getter named by the constant below. Direct evaluation
 * defers to the inherited path. On any exception it logs the exception at debug level and returns
 * the literal "<UNKNOWN>", so callers still receive a string.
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

public class GetContainer extends CFunction {

    public GetContainer(Location loc) {
        super(loc, CType.STRING);
    }

    public static final String NAME = "getContainer";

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
        return "<UNKNOWN>";
      }
    }

    @Override
    public boolean isModuleInstanceRequired() {
        return true;
    }
    
    /**
     * Changing this constant changes which module method the generated code invokes.
     */
    private static final String _GET_CONTAINER_METHOD_NAME = "getContainerString"; //$NON-NLS-1$

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.STRING.fromExternalExpression(block, CStandardFunctions.callGetter(block.getModule(), _GET_CONTAINER_METHOD_NAME));
    } 

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The node has no children, so the same instance is returned as its copy.
        return this;
    }
}
