package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * A superclass for "simple" CExpressionValues whose types can be represented as Exprs.
 *
 * <p>Component 0 is the underlying Expr and component 1 is the literal
 * <code>false</code> null flag.
 */
class CSimpleValue extends AbstractCValues.CExpressionValue {

    /**
     * Constructs a new CSimpleValue with the given <code>Location</code>,
     * <code>CType</code> and underlying <code>Expr</code>.
     */
    CSimpleValue(Location loc, CType type, Expr expr) {
        super(loc, type, expr);
    }

    @Override
    public Expr componentRef(int i) {
        switch (i) {
            case 0 : return getExpr();
            // A literal is never null, so its null flag is always the false literal.
            case 1 : return CG.literal(false);
        }
        // Any index other than 0 or 1 is a caller error; with assertions off, null is returned.
        assert false : i;
        return null;
    }

}
