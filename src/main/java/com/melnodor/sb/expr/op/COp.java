/*
 * Base for operators that are matched against arguments by score and then build an expression
 * through instantiate. CopBasedCExpr is an inner class, so each such expression stays tied to the
 * op that created it and takes its function name from that op.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Base class for the various included parser ops.
 */
public abstract class COp {
    public abstract class CopBasedCExpr extends InstanceNamedCFunction {
        private final ExprContext ctxt;
        
        protected CopBasedCExpr(Location loc, ExprContext ctxt, CType type, AggregateExpr ... children) {
            super(COp.this.getFunctionName(), loc, type, children);
           this.ctxt = ctxt;
        }
        
        @Override
        public final AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Copying re-runs instantiate on the owning op with the saved context, so the result
            // type is derived again from the new children.
            return COp.this.instantiate(getLocation(), ctxt, children.<AggregateExpr>toArray(new AggregateExpr[children.size()]));
        }
        
        public abstract boolean isPurelyFunctional();
    }

    protected abstract String getFunctionName();

    /**
     * The typeName and failMessage overloads ignore their extra argument and delegate to the
     * shorter form.
     */
    public AggregateExpr instantiate(String typeName, Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return instantiate(loc, ctxt, args);
    }
    public abstract AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException;
    public abstract long score(TypedExpr[] args, boolean canCoerceAll);
    public long score(TypedExpr args[], String failMessage[], boolean canCoerceAll) {
        return score(args, canCoerceAll);
    }
}
