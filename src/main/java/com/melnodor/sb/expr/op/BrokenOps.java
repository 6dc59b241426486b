/*
 * Defines one op, _broken_set_tuple, which takes a single tuple argument and yields a tuple of the
 * same type in which every field is null. INSTANCES collects the op instances defined here.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;

import java.util.List;

public class BrokenOps {
    public static final COp[] INSTANCES = new COp[] {
            BrokenSetTupleOp.INSTANCE,
    };

    public static class BrokenSetTupleOp extends COp {
        public static final COp INSTANCE = new BrokenSetTupleOp();

        @Override
        protected String getFunctionName() {
            return "_broken_set_tuple";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            return new BrokenSetTupleExpr(loc, args[0]);
        }

        /**
         * Accepts exactly one argument of tuple type, scoring 0; any other argument list gets
         * Long.MAX_VALUE.
         */
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            if (args.length == 1 && args[0].getType() instanceof CTupleType) {
                return 0;
            }
            return Long.MAX_VALUE;
        }

        private static class BrokenSetTupleExpr extends CExpr {

            BrokenSetTupleExpr(Location loc, AggregateExpr arg) {
                super(loc, arg.getType(), arg);
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                // Starts from the tuple type's null value, held in a variable with a name made
                // unique by CG.unique so repeated uses do not clash.
                CVarDecl updated = new CVarDecl(getType(), CG.unique("updatedVal"), genCtxt, getType().createNullValue());

                // Then sets each field named in the child's schema to that field's typed null;
                // only the child's type is used, and its value is not calculated here.
                for (Schema.Field field : ((CTupleType) getOnlyChild().getType()).getSchema()) {
                    CLValue lhs = ((CTupleType) getType()).createSubDecl(genCtxt, updated, field);
                    lhs.assignFrom(genCtxt, CUtil.toCType(field).createNullValue());
                }

                return updated;
            }

            @Override
            protected String getStringRepImpl() {
                return "broken_set_tuple(nulltuple())";
            }

            @Override
            public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                return new BrokenSetTupleExpr(getLocation(), children.get(0));
            }
        }
    }
}
