/*
 * Generates code for lower(string). The child is evaluated once, its string expression is passed
 * to StrUtil.toLowerCase, and the result is held in a new STRING variable.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.util.Location;

/**
 * lower(string)
 * 
 */
public class Lower extends CFunction {
    public static final String NAME = "lower";

    public Lower(Location loc, AggregateExpr string) {
        super(loc, CType.STRING, string);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue v = getOnlyChild().calculate(genCtxt);
        // StrGen.toCG turns the child's value into a code expression for the call, and StrGen.toCV
        // turns the returned expression back into a value that initializes the declared variable.
        return new CVarDecl(CType.STRING, null, genCtxt,
                            StrGen.toCV(CG.staticCall(StrUtil.class, "toLowerCase", StrGen.toCG(v))));
    }

    @Override
    public boolean isPurelyFunctional() { return true; }

    @Override
    public Lower copyWithDifferentChildren(java.util.List<AggregateExpr> children) throws ExprException {
        // Only the first entry of the children list is used for the copy.
        return new Lower(getLocation(), children.get(0));
    }
}
