/*
 * Implements intersect and hasintersection as static methods and binds them through
 * IntersectionOp, which accepts two list arguments that have a common supertype. At instantiation
 * both arguments are coerced to that supertype, and a MethodCallOp calls the static method the op
 * names. The result type is the common list type for intersect and bool for hasintersection.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.PureFunction;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions on what two lists have in common, both lists of a common list type:
 * intersect(a, b), the distinct elements of a that are in b, in the order of a; and
 * hasintersection(a, b), whether a and b have an element in common. A null list gives null.
 */
public final class ListIntersectionFunctions {

    /**
     * A null retType makes the result type the common list type of the two arguments.
     */
    public static final CFunctionOp INTERSECT_OP = new IntersectionOp("intersect", "intersect", null);

    public static final CFunctionOp HAS_INTERSECTION_OP = new IntersectionOp("hasintersection", "hasIntersection",
            CType.BOOL);

    private ListIntersectionFunctions() {
    }

    @PureFunction
    public static List<Object> intersect(List<?> a, List<?> b) {
        // Both contains checks are linear scans. An element repeated in a appears once, at its
        // first position; for example, a = [3, 1, 3, 2] and b = [2, 3] give [3, 2].
        List<Object> ret = new ArrayList<Object>();
        for (Object e : a) {
            if (b.contains(e) && !ret.contains(e)) {
                ret.add(e);
            }
        }
        return ret;
    }

    @PureFunction
    public static boolean hasIntersection(List<?> a, List<?> b) {
        for (Object e : a) {
            // Returns at the first element of a found in b; an empty a gives false.
            if (b.contains(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two lists with a common list type; calls the method of this class, returning that type or
     * retType.
     */
    private static class IntersectionOp extends CFunctionOp {
        private final String method;
        private final CType retType;

        IntersectionOp(String name, String method, CType retType) {
            super(name);
            this.method = method;
            this.retType = retType;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            if (args.length != 2 || !args[0].getType().isList() || !args[1].getType().isList()
                    || Coercer.findSuperType(args[0].getType(), args[1].getType()) == null) {
                return Long.MAX_VALUE;
            }
            // Every accepted pair scores 0, with no preference among them.
            return 0;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // The supertype is found again here because score does not keep it.
            CType type = Coercer.findSuperType(args[0].getType(), args[1].getType());
            // method names one of the static methods above; both arguments are coerced to the
            // common type before the call.
            return new MethodCallOp(getFunctionName(), loc, ListIntersectionFunctions.class, method,
                    retType == null ? type : retType, COpTable.Purity.PURE, Coercer.coerce(args[0], type),
                    Coercer.coerce(args[1], type));
        }
    }
}
