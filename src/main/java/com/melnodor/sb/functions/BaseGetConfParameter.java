/*
 * Base for functions that read a configuration parameter: the first argument is a default whose
 * type must equal getType(), and every later argument is a string forming the path. instantiate
 * builds an expression whose code generation turns the default into code through the subclass's
 * getDefaultValueExpr and each path argument through getStringExpr, then hands both to
 * doCalculate. Subclasses can force a module instance requirement through requiresModuleInstance.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 *  <p>
 *  Base impl for functions that read a configuration parameter, taking a
 *  default value followed by one or more path strings.  Not public API.
 *  </p>
 */
abstract class BaseGetConfParameter extends COp {

    protected abstract CType getType();

    public AggregateExpr instantiate(final Location loc, ExprContext ctxt, final AggregateExpr[] args) throws ExprException
    {
        return new CopBasedCExpr(loc, ctxt, getType(), args) {
            @Override
            protected CValue calculateImpl(GenerationContext block) {
                // Uses the args array captured by instantiate, so the path parts keep the order of
                // args[1] onward.
                Expr defaultValueExpr = BaseGetConfParameter.this.getDefaultValueExpr(args[0], block);
                // The path array holds one slot for each argument after the default; score
                // guarantees that there is at least one.
                Expr[] pathExpr = new Expr[args.length -1];
                for(int i=0; i <pathExpr.length; i++) {
                    pathExpr[i] = BaseGetConfParameter.this.getStringExpr(args[i+1], block);
                }
                return BaseGetConfParameter.this.doCalculate(loc, block, defaultValueExpr, pathExpr);
            }

            @Override
            public boolean isModuleInstanceRequired() {
                // A subclass returning true forces the requirement; otherwise the decision falls
                // back to the base expression.
                if (BaseGetConfParameter.this.requiresModuleInstance()) {
                    return true;
                }
                return super.isModuleInstanceRequired();
            }

            // Reported as not purely functional, unlike the AddBSON and Append expressions.
            public boolean isPurelyFunctional() { return false; }
        };
    }

    protected boolean requiresModuleInstance() {
        return false;
    }

    protected abstract CValue doCalculate(Location location, GenerationContext block, Expr defaultValueExpr, Expr[] pathExpr);

    protected abstract Expr getDefaultValueExpr(AggregateExpr defaultChild, GenerationContext block);

    /**
     * Default conversion of a path part: calculates the child in the block and takes its string
     * expression; subclasses may override it.
     */
    protected Expr getStringExpr(AggregateExpr aggregateExpr, GenerationContext block)
    {
        CValue confPathExpr = aggregateExpr.calculate(block);
        return confPathExpr.stringExpr(block);
    }

    public long score(TypedExpr[] args, boolean canCoerceAll)
    {
        // Needs a default plus at least one path part of exactly the expected types: a default of
        // the getType() type followed by two strings scores 0, while a lone default or a
        // non-string path part scores Long.MAX_VALUE.
        if(args.length < 2) {
            return Long.MAX_VALUE;
        }

        if(!args[0].getType().equals(getType())){
            return Long.MAX_VALUE;
        }
        for(int i=1; i <  args.length; i++ ) {
            if(!args[i].getType().equals(CType.STRING)){
                return Long.MAX_VALUE;
            }
        }
        return 0;
    }
}
