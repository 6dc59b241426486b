/*
 * Generates code that parses a string into an absolute timestamp using a format pattern.
 * calculateImpl declares the output variable, evaluates both arguments, and emits an if/else: when
 * either argument is null the output is set to null. Otherwise a TM and a TM.Parser, added as
 * cached state, parse the string into the TM. Its getTimeInMillis result is then wrapped as an
 * absolute timestamp and assigned to the output.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.TM;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;

/**
 * Non-static representation of the <tt>strptime</tt> which returns
 * a timestamp value based on a given string and pattern
 *
 */
public class StrPTimeExpr extends CFunction {

    public static final String NAME = "strptime"; //$NON-NLS-1$

    public StrPTimeExpr(final Location loc, final AggregateExpr data, final AggregateExpr fmt) {
        super(loc, CType.TIMESTAMP, data, fmt);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(final GenerationContext block) {
        // The output is declared before the branch so that the null branch and the parse branch
        // both assign the same variable.
        final CVarDecl out = new CVarDecl(this.getLocation(), this.getType()).add(block);

        final CValue evalDate = this.getLeftChild().calculate(block);
        final CValue evalFormat = this.getRightChild().calculate(block);

        final If ifstmt = new If().addTo(block);
        final IStmtContainer tblk = ifstmt.addCondition(Op.OR(evalDate.nullExpr(), evalFormat.nullExpr()));
        out.setNull(tblk);

        // Everything after this point is emitted into the else branch, so parsing runs only when
        // both arguments are non-null.
        final GenerationContext evalBlock = block.push(ifstmt.getElseBlock());
        Expr tm = evalBlock.addCachedState(TM.class, new New(TM.class));
        final Expr parser = evalBlock.addCachedState(TM.Parser.class, new New(TM.Parser.class));
        // parse writes its result into tm, which getTimeInMillis reads next, so this call has to
        // be added before that read.
        evalBlock.add(parser.call("parse", StrGen.toCG(evalDate), StrGen.toCG(evalFormat), tm)); //$NON-NLS-1$

        final Expr ms = tm.call("getTimeInMillis"); //$NON-NLS-1$
        // The parsed milliseconds are wrapped by Timestamp_msecs_absolute, and the call is then
        // turned into a TIMESTAMP value.
        final Expr out1 = new StaticMethodCall(TimestampOps.class, "Timestamp_msecs_absolute", ms); //$NON-NLS-1$
        final CValue out2 = this.getType().fromMethodCallOpType(evalBlock, out1);
        out.assignFrom(evalBlock, out2);

        return out;
    }

    @Override
    public StrPTimeExpr copyWithDifferentChildren(final List<AggregateExpr> newChildren) throws ExprException {
        // The children are the data string and then the format, matching the constructor order.
        return new StrPTimeExpr(this.getLocation(), newChildren.get(0), newChildren.get(1));
    }

}
