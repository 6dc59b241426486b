/*
 * Static helpers over CType's own rateCoercion and promote. A cost of Long.MAX_VALUE means no
 * conversion is allowed. coerce checks this and then asks the source type to build the promoted
 * expression. findSuperType picks the cheaper direction between two types.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Msg;

/**
 * The implicit type conversions of the language: which types widen to which (int to long to
 * double, null to anything, lists and tuples element- and field-wise), at what cost for overload
 * resolution, and the common type of several expressions.
 */
public final class Coercer {

    private Coercer() {
    }

    /** The cost of widening from to to; {@link Long#MAX_VALUE} when it is not allowed. */
    public static long rateCoercion(CType from, CType to) {
        // A missing type never coerces, so canCoerce is false for it.
        if (from == null || to == null) {
            return Long.MAX_VALUE;
        }
        return from.rateCoercion(to);
    }

    public static boolean canCoerce(CType from, CType to) {
        return rateCoercion(from, to) != Long.MAX_VALUE;
    }

    /** The expression as type to (itself when it has that type already). */
    public static AggregateExpr coerce(AggregateExpr expr, CType to) {
        CType from = expr.getType();
        // Equal types return the same expression object, so no promotion node is added.
        if (from.equals(to)) {
            return expr;
        }
        // Checking first makes an impossible conversion fail with the expression's text and both
        // types, before promote is reached.
        check(expr, to);
        return from.promote(expr.getLocation(), to, expr);
    }

    /** The expression as type to (itself when it has that type already). */
    public static CExpr coerce(CExpr expr, CType to) {
        CType from = expr.getType();
        if (from.equals(to)) {
            return expr;
        }
        check(expr, to);
        // Relies on promoting a CExpr yielding a CExpr; otherwise the cast throws
        // ClassCastException.
        return (CExpr) from.promote(expr.getLocation(), to, expr);
    }

    private static void check(AggregateExpr expr, CType to) {
        if (!canCoerce(expr.getType(), to)) {
            throw new IllegalArgumentException(Msg.format("Cannot coerce {0} of type {1} to type {2}",
                    expr.getStringRep(), expr.getType(), to));
        }
    }

    /** The least type both a and b widen to, or null when there is none. */
    public static CType findSuperType(CType a, CType b) {
        if (a == null || b == null) {
            return null;
        }
        if (a.equals(b)) {
            return a;
        }
        // A null-typed side widens to the other type.
        if (a instanceof CNullType) {
            return b;
        }
        if (b instanceof CNullType) {
            return a;
        }
        long ab = a.rateCoercion(b);
        long ba = b.rateCoercion(a);
        if (ab == Long.MAX_VALUE && ba == Long.MAX_VALUE) {
            return null;
        }
        // When both directions are allowed the cheaper wins, and a tie picks b; for example, if a
        // to b costs 1 and b to a is not allowed, ab <= ba, so b is returned.
        return ab <= ba ? b : a;
    }

    /** The least type the types of all expressions widen to (NULL for none), or null. */
    public static CType findSuperType(TypedExpr[] exprs) {
        // Starting from NULL makes an empty array yield NULL and lets the first type become the
        // result; any pair with no common type ends the fold with null.
        CType ret = CType.NULL;
        for (TypedExpr e : exprs) {
            ret = findSuperType(ret, e.getType());
            if (ret == null) {
                return null;
            }
        }
        return ret;
    }

    /**
     * Like {@link #findSuperType(CType, CType)}, but two numeric types always meet (in double),
     * for comparisons.
     */
    public static CType findLooseSuperType(CType a, CType b) {
        CType ret = findSuperType(a, b);
        // Only when no ordinary super type exists do two numeric types fall back to DOUBLE.
        if (ret == null && a.isNumeric() && b.isNumeric()) {
            return CType.DOUBLE;
        }
        return ret;
    }
}
