/*
 * Shared machinery for the variance and standard-deviation aggregates. State is a tuple (count,
 * mean, s2, m2), where s2 is the sum of squares and m2 the sum of squared deviations from the
 * mean. Increment uses an online update, decrement and merge rebuild m2 from s2 and the mean, and
 * subclasses supply only the result formula and a special value. Timestamp arguments are converted
 * with to_seconds in the update templates, and results are passed through seconds(...) by
 * processResult.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

abstract class VarianceBase extends BasicAgg {

    /**
     * Kept so that timestamp detection and copies refer to the argument as given.
     */
    private final AggregateExpr originalArg;
    /**
     * The subclass's formula string. It is kept only so copies can pass it back to this
     * constructor.
     */
    private final String expr;

    /**
     * INT and LONG results widen to DOUBLE; any other argument type, such as TIMESTAMP, is kept.
     */
    private static CType makeType(AggregateExpr arg) {
        CType type = arg.getType();
        if (type.equals(CType.INT) || type.equals(CType.LONG)) {
            type = CType.DOUBLE;
        }
        return type;
    }

    private boolean isOverTimestamp() {
        return originalArg.getType() == CType.TIMESTAMP;
    }

    private static boolean isOverTimestamp(AggregateExpr arg) {
        return arg.getType() == CType.TIMESTAMP;
    }

    protected abstract void setSpecialValue(IStmtContainer container, CVarDecl var);

    protected VarianceBase(String name, Location loc, AggregateExpr arg, String expr) {
        // Instance fields are not yet assigned when super runs, so the static overloads compute
        // the state and templates from arg directly.
        super(name, loc, new AggregateExpr[] {arg}, makeType(arg), getInitialState(loc),
                getIncrExprImpl(isOverTimestamp(arg)), getDecrExprImpl(isOverTimestamp(arg)),
                getAggStateExprImpl(isOverTimestamp(arg)), false);
        this.originalArg = arg;
        this.expr = expr;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // The copy is an anonymous subclass that delegates the result formula and special value to
        // this instance, so it keeps the concrete aggregate's behaviour with the new child.
        return new VarianceBase(getFunctionName(), getLocation(), children.get(0), expr) {
            @Override
            protected void setSpecialValue(IStmtContainer container, CVarDecl var) {
                VarianceBase.this.setSpecialValue(container, var);
            }

            @Override
            protected String getResultExprImpl() {
                return VarianceBase.this.getResultExprImpl();
            }
        };
    }


    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        comment(genCtxt, "calculate " + getStringRep());
        CVarDecl ret = new CVarDecl(getLocation(), getType());
        ret.add(genCtxt);
        try {
            // The branch is taken when initted is true; the result expression then reads the live
            // state.
            genCtxt =
                    genCtxt.startIf(initted.ref(genCtxt.getWindowObj()).toExternalExpression(
                            genCtxt));
            {
                ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
                ctxt.addVariable("_state", state.ref(genCtxt.getWindowObj()));
                ret.assignFrom(genCtxt, processResult(genCtxt, ctxt.parse(getResultExpr())));
                AppGenUtil.debugMessage(genCtxt, "Evaluated {0} to get {1}", getStringRep(), ret);
            }
            genCtxt = genCtxt.addElse();
            {
                // When the state is uninitialised, the result is evaluated against the zero tuple,
                // so e.g. variance yields null and count 0.
                ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
                ctxt.addVariable("_state", getInitialState());
                ret.assignFrom(genCtxt, processResult(genCtxt, ctxt.parse(getResultExpr())));
                AppGenUtil.debugMessage(genCtxt,
                        "Evaluated {0} against default state to get {1}", getStringRep(), ret);
            }
            genCtxt = genCtxt.endIf();
        } catch (ExprException e) {
            // Parse failures of the fixed templates surface as unchecked exceptions.
            throw new RuntimeException(e);
        }
        return ret;
    }

    private CValue processResult(GenerationContext genCtxt, AggregateExpr resultCExpr) {
        if (isOverTimestamp()) {
            // For timestamp arguments, the numeric result is wrapped in seconds(...).
            return CValue.eval(genCtxt, "seconds({0})", resultCExpr.calculate(genCtxt));
        } else {
            return resultCExpr.calculate(genCtxt);
        }
    }

    @Override
    public AggregateExpr getExpr() {
        return this;
    }

    /**
     * Field order is count, mean, s2, m2, and getInitialState's values follow the same order.
     */
    private static CTupleType makeStateType() {
        return CTupleType.forSchema(new Schema(null, new Schema.Field("count",
                CompleteDataType.forInt()), new Schema.Field("mean", CompleteDataType.forDouble()),
                new Schema.Field("s2", CompleteDataType.forDouble()), new Schema.Field("m2",
                        CompleteDataType.forDouble())));
    }

    @Override
    protected CValue getInitialStateImpl() {
        return getInitialState(getLocation());
    }

    private static CValue getInitialState(Location loc) {
        return new CTupleValue(loc, makeStateType(), new CValue[] {CValue.literal(0),
                CValue.literal(0.0), CValue.literal(0.0), CValue.literal(0.0)});
    }

    @Override
    protected String getIncrExprImpl() {
        return getIncrExprImpl(isOverTimestamp());
    }

    private static String getIncrExprImpl(boolean isOverTs) {
        // Online update: count n becomes n+1, mean moves by (x-mean)/(n+1), and m2 adds
        // (x-mean)^2*n/(n+1). E.g. from (1,2,4,0) adding 4 gives (2,3,20,2).
        return MessageFormat.format("if isnull({1})" + "then tuple("
                + "{0}.count AS count," + "{0}.mean  AS mean," + "{0}.s2    AS s2,"
                + "{0}.m2    AS m2)" + "else tuple(" + "( {0}.count + 1 ) AS count," + "( {0}.mean + ({1} - {0}.mean) / ({0}.count + 1) ) AS mean,"
                + "( {0}.s2 + sqr({1}) ) AS s2," + "( {0}.m2 + sqr({1} - {0}.mean) * {0}.count / ({0}.count + 1) ) AS m2)",
                "_state", to_seconds(isOverTs));
    }

    @Override
    protected String getDecrExprImpl() {
        return getDecrExprImpl(isOverTimestamp());
    }

    private static String getDecrExprImpl(boolean isOverTs) {
        // Removing the last value resets to the zero tuple to avoid dividing by count - 1 = 0.
        // Otherwise the mean is recovered from mean*count and m2 = s2 - mean'^2*(n-1); e.g.
        // removing 2 from (2,3,20,2) gives (1,4,16,0).
        return MessageFormat.format("if isnull({1})" +
                " then tuple(" + "{0}.count AS count," + "{0}.mean  AS mean," + "{0}.s2    AS s2," +
                "{0}.m2    AS m2)" + " else " +
                "if {0}.count == 1 then tuple( 0   AS count, 0.0 AS mean, 0.0 AS s2, 0.0 AS m2)"
                + " else tuple("
                + "( {0}.count - 1 ) AS count,"
                + " ( ({0}.mean * {0}.count - {1} ) / ({0}.count - 1) ) AS mean,"
                + " ( {0}.s2 - sqr({1}) ) AS s2,"
                + " ( {0}.s2 - sqr({1}) - sqr(({0}.mean * {0}.count - {1} ) / ({0}.count - 1)) * ({0}.count - 1)) AS m2)",
                "_state", to_seconds(isOverTs));
    }

    @Override
    protected String getAggStateExprImpl() {
        return getAggStateExprImpl(isOverTimestamp());
    }

    private static String getAggStateExprImpl(boolean isOverTs) {
        // Batch form: m2 = sum of squares - avg^2 * count. The *_notnull wrappers presumably map
        // null aggregates to values matching the zero state.
        return MessageFormat.format(
                "tuple(" + " int_notnull(count({1})) AS count," + "double_notnull(avg({1})) " +
                        " AS mean," + "double_notnull(sum_of_squares({1})) AS s2,"
                        + "double_notnull(("
                        + "sum_of_squares({1}) - "
                        + "sqr( avg({1}) )* count({1}) "
                        + ")) AS m2 )",
                "_state", to_seconds(isOverTs));
    }

    @Override
    protected String getMergeExprImpl() {
        // An empty merge returns the zero tuple, avoiding division by a zero total count.
        return MessageFormat.format(
                "if {0}.count + {1}.count == 0 then tuple ( 0   AS count, 0.0 AS mean, 0.0 AS s2, 0.0 AS m2)"
                        + " else tuple("
                        + " (( {0}.count + {1}.count)) AS count," + "  "
                        + "( ({0}.mean * {0}.count + {1}.mean * {1}.count) / ({0}.count + {1}.count) ) AS mean,  "
                        + "( {0}.s2 + {1}.s2 ) AS s2, "
                        + " (" + combineM2() + ") AS m2 )" ,
                "_state1", "_state2");
    }

    private static String seconds(boolean isOverTs) {
        return isOverTs ? "seconds(_arg)" : "_arg";
    }

    /**
     * Used for the update templates, so timestamps accumulate as numeric seconds.
     */
    private static String to_seconds(boolean isOverTs) {
        return isOverTs ? "to_seconds(_arg)" : "_arg";
    }

    private static String combineM2() {
        // The pooled m2 is s2 - (total)^2/n. E.g. (1,2,4,0) merged with (1,4,16,0) gives 20 - 36/2
        // = 2.
        return "{0}.s2 + {1}.s2 - sqr ( {0}.mean * {0}.count + {1}.mean * {1}.count ) / ( {0}.count + {1}.count )";
    }

}
