/*
 * Generates code that moves the module's time service forward (advanceTimeBy, advanceTimeTo) or
 * reads its target time (getTargetTime). The abstract base evaluates the single argument, gets the
 * service with getTimeService inside a generated try block, and hands the service and argument to
 * a subclass hook that builds the setter call. The boolean result is set to true after that call
 * and to false if an Exception is caught, after a warning and a debug message are logged.
 * GetTargetTime extends CFunction directly and returns a timestamp that stays null when reading
 * fails.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Functions for advancing the time of an application through the current time service.
 *
 */
public abstract class TimeControllingFunctions extends CFunction
{
    private final String name;

    /**
     * Private, so only the nested classes can extend it; the one argument is the time value, and
     * the result type is always BOOL.
     */
    private TimeControllingFunctions(Location loc, AggregateExpr msecs, String name) {
        super(loc, CType.BOOL, msecs);
        this.name = name;
    }

    @Override
    public final String getFunctionName() {
        return this.name;
    }

    @Override
    protected final CValue calculateImpl(GenerationContext block)
    {
        // msgExpr holds the argument's external value, which the subclass hook passes to the time
        // service as the new time.
        Expr msgExpr = getOnlyChild().calculate(block).toExternalExpression(block);
        CVarDecl ret = new CVarDecl(CType.BOOL, block);
        // Opens a generated try block; statements added to ctxt land inside it until addCatch
        // switches to the handler.
        GenerationContext ctxt = block.startTry();
        ctxt.add(callTimeSetterMethod(new MethodCall(block.getModule(), "getTimeService"), msgExpr));
        // Assigned only after the setter call, so the result is true only when that call returned
        // without throwing.
        ret.assignFrom(ctxt, CType.BOOL, CG.BOOL_TRUE);
        VarDecl exception = new VarDecl(Exception.class);
        // From here ctxt targets the catch body, which logs the failure and sets the result to
        // false.
        ctxt = ctxt.addCatch(exception);
        ctxt.add(CG.msgWarn(CG.literal("Error advancing time with current time service")));
        ctxt.add(CG.msgDebug(exception));
        ret.assignFrom(ctxt, CType.BOOL, CG.BOOL_FALSE);
        // Closes the try/catch so that later code emitted to block follows it.
        ctxt = ctxt.endTry();

        return ret;
    }

    /**
     * Create the time setter method call for this function.
     *
     * @param timeService the current time service object expression
     * @param newMilliTime the new time to set the time service to
     *
     * @return a call for the current time service time setting function
     */
    protected abstract Stmt callTimeSetterMethod(Expr timeService, Expr newMilliTime);

    public static class AdvanceBy extends TimeControllingFunctions
    {
        public static final String NAME = "advanceTimeBy";

        public AdvanceBy(Location loc, AggregateExpr msecs) {
            super(loc, msecs, NAME);
        }

        @Override
        protected Stmt callTimeSetterMethod(Expr timeService, Expr newMilliTime) {
            // Passes TimeUnit.MILLISECONDS with the value, so the argument is read as a count of
            // milliseconds, e.g. 500 for half a second.
            return timeService.call("advanceBy", newMilliTime, new StaticVarRef(TimeUnit.class, TimeUnit.MILLISECONDS.name()));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> flattenedNewChildren) throws ExprException
        {
            return new AdvanceBy(getLocation(), flattenedNewChildren.get(0));
        }
    }

    public static class AdvanceTo extends TimeControllingFunctions
    {
        public static final String NAME = "advanceTimeTo";

        public AdvanceTo(Location loc, AggregateExpr timestamp) {
            super(loc, timestamp, NAME);
        }

        @Override
        protected Stmt callTimeSetterMethod(Expr timeService, Expr newTime) {
            // Sends the millisecond form of the timestamp argument, obtained with toMsecs, rather
            // than the timestamp object itself.
            return timeService.call("advanceTo", newTime.call("toMsecs"));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> flattenedNewChildren) throws ExprException
        {
            return new AdvanceTo(getLocation(), flattenedNewChildren.get(0));
        }
    }

    /**
     * Takes no arguments and extends CFunction directly, so it has its own try/catch and does not
     * use the boolean result of the base.
     */
    public static class GetTargetTime extends CFunction
    {
        public static final String NAME = "getTargetTime";

        public GetTargetTime(Location loc) {
            super(loc, CType.TIMESTAMP);
        }

        @Override
        public String getFunctionName() {
            return NAME;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt)
        {
            // Starts as a null timestamp, so if the service call throws, the catch leaves ret
            // null.
            final CVarDecl ret = new CVarDecl(CType.TIMESTAMP, CG.unique("ret"), genCtxt, CValue.nullValue(CType.TIMESTAMP));
            GenerationContext ctxt = genCtxt.startTry();

            // Builds the result with Timestamp.msecs, passing the TIMESTAMP constant and the value
            // returned by the service's getTargetTime.
            ret.assignFrom(ctxt, CType.TIMESTAMP, 
                    new StaticMethodCall(Timestamp.class, "msecs", 
                            new StaticVarRef(Timestamp.class, "TIMESTAMP"),
                            new MethodCall(genCtxt.getModule(), "getTimeService")
                                    .call("getTargetTime")));
            VarDecl exception = new VarDecl(Exception.class);
            ctxt = ctxt.addCatch(exception);
            ctxt.add(CG.msgWarn(CG.literal("Error advancing time with current time service")));
            ctxt.add(CG.msgDebug(exception));
            ctxt = ctxt.endTry();

            return ret;        
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> flattenedNewChildren) throws ExprException
        {
            // There are no children to carry over, so the new child list is not read.
            return new GetTargetTime(getLocation());
        }
    }

}
