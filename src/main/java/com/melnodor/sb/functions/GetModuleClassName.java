/*
 * Name function that yields the runtime class name of the module object through
 * getClass().getName() in generated code. When the generation context has no module expression, it
 * emits the literal "<UNKNOWN>" instead, so generation does not fail there.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Location;

public class GetModuleClassName extends GetGeneratedNameFunctions {

    public GetModuleClassName(Location loc) {
        super(loc);
    }

    public static final String NAME = "getModuleGeneratedClassName";

    @Override
    public String getFunctionName() {
        return NAME;
    }
    
    /**
     * The literal is built once per node and reused each time generation runs without a module.
     */
    private final Expr UNKNOWN = CG.literal("<UNKNOWN>");

    @Override
    Expr doGetName(GenerationContext block) {
        Expr modExpr = block.getModule();
        if (modExpr == null) {
            return UNKNOWN;
        }
        return modExpr.call("getClass").call("getName");
    }       

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return this;
    }
}
