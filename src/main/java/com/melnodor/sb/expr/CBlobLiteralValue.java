/*
 * Represents a blob literal: generated code uses a literal built from the view's string form,
 * while static evaluation returns the ByteArrayView itself.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

public class CBlobLiteralValue extends CSimpleValue {
    private final ByteArrayView expr;

    CBlobLiteralValue(Location loc, CType type, ByteArrayView expr) {
        super(loc, type, CG.literal(expr.asString()));
        this.expr = expr;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) {
        return expr;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    /**
     * Equal only to another blob literal whose base fields and byte view both match.
     */
    @Override
    public boolean exprEquals(TypedExpr o) {
        if (o instanceof CBlobLiteralValue) {
            CBlobLiteralValue that = (CBlobLiteralValue)o;
            return super.exprEquals(o) && Util.equals(expr, that.expr);
        } else {
            return false;
        }
    }

    /**
     * XORs the base hash with the view's hash, covering the same fields that exprEquals compares.
     */
    @Override
    public int exprHashCode() {
        return super.exprHashCode() ^ expr.hashCode();
    }
}
