/*
 * Builds the underflow-raising function named by the dynagg decrement expressions. At code
 * generation it evaluates its single message argument and emits a throw of UnderflowException
 * carrying that message. It then yields a null value of its declared type so it can sit where a
 * value is expected. The result type comes from an explicit type, from a backup expression's type,
 * or is the null type.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.ThrowFunc;
import com.melnodor.sb.qt.runtime.UnderflowException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Sibling of {@link ThrowFunc} that throws an {@link UnderflowException} with the given message in the generated code.
 */
public class ThrowUnderflow extends ThrowFunc {
    public static final String NAME = "_throwunderflow";

    @Override
    public String getFunctionName() {
        return NAME;
    }

    public ThrowUnderflow(Location loc, AggregateExpr arg, AggregateExpr backupType) {
        // The backup expression supplies the result type and is also kept as a second child.
        super(loc, makeType(backupType), arg, backupType);
    }

    public ThrowUnderflow(Location loc, AggregateExpr arg) {
        super(loc, CType.NULL, arg);
    }

    private static CType makeType(AggregateExpr toType) {
        return toType.getType();
    }

    public ThrowUnderflow(Location loc, CType toType, AggregateExpr arg) {
        super(loc, toType, arg);
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        Expr msg = getOnlyChild().calculate(genCtxt).toExternalExpression(genCtxt);

        // Wrapping the throw in if (true) keeps Java from treating statements emitted after it as
        // unreachable, which would fail compilation.
        genCtxt = genCtxt.startIf(CG.literal(true));
        genCtxt.add(new Throw(UnderflowException.class, CG.Null, msg));
        genCtxt = genCtxt.endIf();

        // Nothing is produced at runtime, but a typed null lets the call stand in either branch of
        // a conditional expression.
        return getType().createNullValue();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Two children means the backup-type form. Otherwise the current result type is kept with
        // the single message child.
        if (children.size() == 2) {
            return new ThrowUnderflow(getLocation(), children.get(0), children.get(1));
        } else {
            return new ThrowUnderflow(getLocation(), getType(), children.get(0));
        }
    }

    @Override
    public AggregateExpr promoteType(Location loc, CType toType, AggregateExpr child) {
        return new ThrowUnderflow(loc, toType, child);
    }
}
