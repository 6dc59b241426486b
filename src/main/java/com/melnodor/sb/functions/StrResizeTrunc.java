/*
 * Generates code that shortens a string to at most a given length. calculateImpl emits a three-way
 * branch: a null string gives null, and a null length or a string no longer than the length is
 * returned unchanged. Otherwise StringFunctions.checkLength validates the length, and a prebuilt
 * SubStr from position 0 over that length supplies the truncated result.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.Location;

/**
 * Non-static representation of the <tt>strresizetrunc</tt> function which
 * reduces the length of a string to a given number of characters
 * by removing the excess characters.
 */
public class StrResizeTrunc extends CFunction {

    public static final String NAME = "strresizetrunc"; //$NON-NLS-1$
    /**
     * This SubStr is built once in the constructor over the same string and length, starting at
     * offset 0, and is calculated only in the truncation branch.
     */
    private final SubStr truncate;

    public StrResizeTrunc(final Location loc, final AggregateExpr string, final AggregateExpr length) {
        super(loc, CType.STRING, string, length);
        this.truncate = new SubStr(getFunctionName(), loc, string, CValue.literal(0), length);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> newChildren) throws ExprException {
        // A new instance also rebuilds the SubStr from the new children.
        return new StrResizeTrunc(this.getLocation(), newChildren.get(0), newChildren.get(1));
    }

    @Override
    protected CValue calculateImpl(final GenerationContext genCtxt) {
        final CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(genCtxt);

        final CValue string = getChild(0).calculate(genCtxt);
        final CValue length = getChild(1).calculate(genCtxt);
        // The length is taken as an INT expression for the comparison below, and its nullness is
        // tested in that same condition.
        final Expr lenExpr = CType.INT.value(length);
        final If ifNull = new If().addTo(genCtxt);
        final Block nullStrBlock = ifNull.addCondition(string.nullExpr());
        ret.setNull(nullStrBlock);
        // This test comes after the null-string case, so StrGen.length is reached only for a
        // non-null string; a null length keeps the string as it is.
        final Block smallerStrBlock = ifNull.addCondition(Op.OR(length.nullExpr(),

        new Op.LTE(StrGen.length(string), lenExpr)));
        ret.assignFrom(smallerStrBlock, string);

        final GenerationContext truncateCtxt = genCtxt.push(ifNull.getElseBlock());
        // checkLength is emitted into the final else branch only, so it runs just when truncation
        // is needed and before the substring is computed.
        StringFunctions.checkLength(truncateCtxt, length, getFunctionName());
        ret.assignFrom(truncateCtxt, this.truncate.calculate(truncateCtxt));
        return ret;
    }
}
