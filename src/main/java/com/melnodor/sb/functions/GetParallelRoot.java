/*
 * Function node that takes no arguments and yields the module's parallel-root path as a string.
 * Generation emits a module call named after this function, chains getPath and toString, and holds
 * the result in a new string variable declaration. Direct evaluation defers to the inherited path.
 * It falls back to "<UNKNOWN>" after logging any exception at debug level.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class GetParallelRoot extends CFunction {

    public GetParallelRoot(Location loc) {
        super(loc, CType.STRING);
    }

    public static final String NAME = "getParallelRoot";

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

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // The module method name comes from getFunctionName, so changing NAME also changes the
        // method the generated code invokes.
        Expr parallelRoot = new MethodCall(block.getModule(), getFunctionName()).call("getPath").call("toString");
        // The value comes back as a fresh CVarDecl built from the string-generator form of the
        // expression, not as a bare external expression.
        return new CVarDecl(CType.STRING, null, block, StrGen.toCV(parallelRoot));
    } 

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // A new instance at the same location is built instead of returning this. The children
        // list is ignored because the node has none.
        return new GetParallelRoot(getLocation());
    }
}
