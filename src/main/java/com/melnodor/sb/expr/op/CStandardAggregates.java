/*
 * Registers the built-in aggregate functions by name in one shared table returned by get().
 * Entries are either an aggregate class plus its argument types or a prebuilt op object. Some
 * names, such as exp_moving_avg, alpha and beta, are added more than once with different argument
 * lists, so one call name covers several arities. The file also defines pseudo-aggregates that
 * take no arguments and accumulate nothing. At code generation they read the window or emitter
 * from the GenerationContext and fall back to a default value when the context lacks it.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.aggregate.AggregateList;
import com.melnodor.sb.functions.aggregate.AggregateListNonNull;
import com.melnodor.sb.functions.aggregate.Alpha;
import com.melnodor.sb.functions.aggregate.Avg;
import com.melnodor.sb.functions.aggregate.Beta;
import com.melnodor.sb.functions.aggregate.CallJava;
import com.melnodor.sb.functions.aggregate.CorrelationCoefficient;
import com.melnodor.sb.functions.aggregate.CorrelationCoefficientP;
import com.melnodor.sb.functions.aggregate.Count;
import com.melnodor.sb.functions.aggregate.CountLong;
import com.melnodor.sb.functions.aggregate.Covariance;
import com.melnodor.sb.functions.aggregate.CovarianceP;
import com.melnodor.sb.functions.aggregate.Intercept;
import com.melnodor.sb.functions.aggregate.Join;
import com.melnodor.sb.functions.aggregate.Percentile;
import com.melnodor.sb.functions.aggregate.Rank;
import com.melnodor.sb.functions.aggregate.SimpleWindow;
import com.melnodor.sb.functions.aggregate.Slope;
import com.melnodor.sb.functions.aggregate.Sum;
import com.melnodor.sb.functions.aggregate.SumOfProducts;
import com.melnodor.sb.functions.aggregate.SumOfSquares;
import com.melnodor.sb.functions.aggregate.ValueWeightedAveragePrice;
import com.melnodor.sb.functions.aggregate.WeightedMovingAverage;
import com.melnodor.sb.operators.AggregateGenerator;
import com.melnodor.sb.runtime.dynagg.function.CountDistinctDynAgg;
import com.melnodor.sb.runtime.dynagg.function.FirstValOrdered;
import com.melnodor.sb.runtime.dynagg.function.LastValOrdered;
import com.melnodor.sb.runtime.dynagg.function.UniqueOrdered;
import com.melnodor.sb.runtime.dynagg.function.UniqueWithCountOrdered;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * Table of the standard aggregate functions.
 */
public class CStandardAggregates extends CStandardFunctions {

    /**
     * Shared argument-type arrays reused by several registrations below.
     */
    private static final CType[] TWO_DOUBLES = { CType.DOUBLE, CType.DOUBLE };
    private static final CType[] THREE_DOUBLES = { CType.DOUBLE, CType.DOUBLE, CType.DOUBLE};
    /**
     * Static fields initialise in textual order, so the type arrays above must come before
     * INSTANCE; otherwise the constructor would read them as null.
     */
    private static final CStandardAggregates INSTANCE = new CStandardAggregates();

    public static COpTable<String> get() {
        return INSTANCE;
    }

    /**
     * Used only for child tables; it links to the parent and registers nothing itself.
     */
    private CStandardAggregates (final COpTable<String> parent) { super (parent); }

    @Override
    protected COpTable<String> createChild() { return new CStandardAggregates (this); }

    private CStandardAggregates() {
        super ("aggregate function");

        // Unary aggregates are added straight into this table before the named entries below.
        UnaryAggregateHolder.HOLDER.addDirectlyToTable (this);
        add ("count", Count.class, NO_ARGS);
        add ("countlong", CountLong.class, NO_ARGS);
        add ("withmax", CAggMinMaxOp.WITH_MAX);
        add ("withmin", CAggMinMaxOp.WITH_MIN);
        add (CUniqueAggregates.UniqueAgg.NAME, CUniqueAggregates.UniqueAgg.class, null, CType.INT);
        add (CUniqueAggregates.UniqueWithCountAgg.NAME, CUniqueAggregates.UniqueWithCountAgg.class, null, CType.INT);
        add (UniqueOrdered.NAME, UniqueOrdered.class, null, CType.INT, CType.LONG);
        add (UniqueWithCountOrdered.NAME, UniqueWithCountOrdered.class, null, CType.INT, CType.LONG);
        add ("rank", Rank.Op);
        add ("percentile", Percentile.class, null, CType.DOUBLE);
        // One entry per correlation aggregate type, each under that type's own function name and
        // op.
        for (final CorrelationType type : CorrelationType.getAggregates())
            add (type.getFunctionName(), type.getAggregateOp());
        add (LastValOrdered.NAME, LastValOrdered.LASTVAL_ORDERED_OP);
        add (FirstValOrdered.NAME, FirstValOrdered.FIRSTVAL_ORDERED_OP);
        add ("_count_distinct", CountDistinctDynAgg.COUNT_DISTINCT_OPS);
        // Linear Regression
        add ("slope", Slope.class, TWO_DOUBLES);
        add ("intercept", Intercept.class, TWO_DOUBLES);
        add ("covariance", Covariance.class, TWO_DOUBLES);
        add ("covariancep", CovarianceP.class, TWO_DOUBLES);
        add ("correlation_coefficient", CorrelationCoefficient.class, TWO_DOUBLES);
        add ("correlation_coefficientp", CorrelationCoefficientP.class, TWO_DOUBLES);
        add ("sum_of_products", SumOfProducts.class, TWO_DOUBLES);
        add ("sum_of_squares", SumOfSquares.class, CType.DOUBLE);
        // join
        add ("join", Join.JoinAggOp);
        // dimension stuff
        add ("emittedByDim", EmittedByAgg.OP);
        add ("getWindowID", GetWindowID.OP);
        add ("isOldestWindow", IsOldestWindow.OP);
        add ("getOldestWindowID", GetOldestWindowID.OP);

        // Simple window only
        add ("exp_moving_avg",
             new SimpleWindow ("exp_moving_avg", WeightedMovingAverage.class,
                               Util.asArray (CType.DOUBLE, CType.INT)));
        add ("exp_moving_avg",
             new SimpleWindow ("exp_moving_avg", WeightedMovingAverage.class,
                               Util.asArray (CType.DOUBLE, CType.INT, CType.DOUBLE)));
        add ("alpha", new SimpleWindow ("alpha", Alpha.class, TWO_DOUBLES));
        add ("alpha", new SimpleWindow ("alpha", Alpha.class, THREE_DOUBLES));
        add ("beta", new SimpleWindow ("beta", Beta.class, TWO_DOUBLES));
        add ("beta", new SimpleWindow ("beta", Beta.class, THREE_DOUBLES));
        add ("vwap", ValueWeightedAveragePrice.class, TWO_DOUBLES);

        // openval and closeval use dedicated op objects rather than an aggregate class.
        add ("openval", new PseudoAggregate.OpenvalOp());
        add ("closeval", new PseudoAggregate.ClosevalOp());

        add ("aggregatelist", new AggregateList());
        add ("aggregatelistnonnull", new AggregateListNonNull());
        add ("concat", new com.melnodor.sb.functions.aggregate.Concat());
        add ("maxn", AggListNOp.MAX_N_LIST);
        add ("minn", AggListNOp.MIN_N_LIST);
        add ("withmaxn", WithMinMaxNOp.WITHMAX_N_LIST);
        add ("withminn", WithMinMaxNOp.WITHMIN_N_LIST);
        add ("firstn", AggListNOp.FIRST_N_LIST);
        add ("lastn", AggListNOp.LAST_N_LIST);
        add ("calljava", new CallJava());
        add ("_evalaggregate", new EvalAggregate.EvalAggreagateOp());
        add ("countif", Count.COUNT_IF);
        add ("sumif", Sum.SUM_IF);
        add ("avgif", Avg.AVG_IF);
    }

    /**
     * Scores 0 for an empty argument list and Long.MAX_VALUE for any other, so these names only
     * match calls without arguments; each subclass adds instantiate.
     */
    private static abstract class PseudoOpBase extends COp {
        final String name;
        PseudoOpBase (final String name) { this.name = name; }

        @Override
        protected String getFunctionName() { return this.name; }

        @Override
        public long score (final TypedExpr[] args, final boolean canCoerceAll) {
            return args.length == 0 ? 0 : Long.MAX_VALUE;
        }

    }

    /**
     * Subclasses supply a test for missing context and the expression for the value; calculateImpl
     * chooses between them.
     */
    private static abstract class PseudoAggBase extends AggregateFunctionBase {
        protected abstract boolean unknownCond (GenerationContext block);
        protected abstract Expr getResult (GenerationContext block);

        public PseudoAggBase (final Location loc, final CType ret, final String name) {
            super (name, loc, ret, false);
        }

        /**
         * The init and increment steps are final and empty, so these aggregates keep no per-row
         * state.
         */
        @Override protected final void initImpl (final GenerationContext block) { }

        @Override protected final void incrImpl (final GenerationContext genCtxt) { }

        /**
         * Used when unknownCond holds; the window-id subclasses override it with -1 and
         * IsOldestWindow with false, while EmittedByAgg keeps this STRING literal.
         */
        protected CValue defaultValue() {
            return CValue.literal ("(UNKNOWN>");
        }

        /**
         * The choice happens at generation time: a missing context value emits the default
         * literal, else the expression from getResult is converted through the result type's
         * fromExternalExpression.
         */
        @Override protected final CValue calculateImpl (final GenerationContext block) {
            if (unknownCond (block)) {
                return defaultValue();
            }
            return getType().fromExternalExpression (block, getResult (block));
        }

        @Override
        public final AggregateExpr copyWithDifferentChildren (final List<AggregateExpr> children) throws ExprException {
            // Returns itself because there are no children to replace.
            return this; // no children
        }
    }

    private static class GetOldestWindowID extends PseudoAggBase {

        static final String NAME = "getOldestWindowID";

        public static final COp OP = new PseudoOpBase (NAME) {
            @Override public AggregateExpr instantiate (final Location loc, final ExprContext ctxt,
                                                        final AggregateExpr[] args) throws ExprException {
                return new GetOldestWindowID (loc);
            }
        };

        public GetOldestWindowID (final Location loc) { super (loc, CType.INT, NAME); }

        @Override protected CValue defaultValue() {
            return CValue.literal (-1);
        }

        @Override
        protected boolean unknownCond (final GenerationContext block) {
            // Unknown when the context has no oldest window; the result then becomes the -1
            // literal.
            return block.getOldestWindow() == null;
        }

        @Override
        protected Expr getResult (final GenerationContext block) {
            // The id expression is derived by AggregateGenerator from the oldest window object.
            return AggregateGenerator.getWindowIdExpr (block.getOldestWindow());
        }

    }

    private static class IsOldestWindow extends PseudoAggBase {

        static final String NAME = "isOldestWindow";

        public static final COp OP = new PseudoOpBase (NAME) {
            @Override public AggregateExpr instantiate (final Location loc, final ExprContext ctxt,
                                                        final AggregateExpr[] args) throws ExprException {
                return new IsOldestWindow (loc);
            }
        };

        public IsOldestWindow (final Location loc) { super (loc, CType.BOOL, NAME); }

        @Override protected CValue defaultValue() {
            return CValue.literal (false);
        }

        @Override
        protected boolean unknownCond (final GenerationContext block) {
            // Tests only the oldest window; getResult also reads the current window object.
            return block.getOldestWindow() == null;
        }

        @Override
        protected Expr getResult (final GenerationContext block) {
            // True when the oldest window's id equals the current window's id, meaning the current
            // window is the oldest.
            return Op.EQ (AggregateGenerator.getWindowIdExpr (block.getOldestWindow ()),
                          AggregateGenerator.getWindowIdExpr (block.getWindowObj()));
        }

    }
    private static class GetWindowID extends PseudoAggBase {

        static final String NAME = "getWindowID";

        public static final COp OP = new PseudoOpBase (NAME) {
            @Override public AggregateExpr instantiate (final Location loc, final ExprContext ctxt,
                                                        final AggregateExpr[] args) throws ExprException {
                return new GetWindowID (loc);
            }
        };

        public GetWindowID (final Location loc) { super (loc, CType.INT, NAME); }

        @Override protected CValue defaultValue() {
            return CValue.literal (-1);
        }

        @Override
        protected boolean unknownCond (final GenerationContext block) {
            // Unknown when the context has no current window object, giving the -1 literal.
            return block.getWindowObj() == null;
        }

        @Override
        protected Expr getResult (final GenerationContext block) {
            return AggregateGenerator.getWindowIdExpr (block.getWindowObj());
        }

    }

    private static class EmittedByAgg extends PseudoAggBase {

        static final String NAME = "emittedByDim";

        public static final COp OP = new PseudoOpBase (NAME) {
            @Override public AggregateExpr instantiate (final Location loc, final ExprContext ctxt,
                                                        final AggregateExpr[] args) throws ExprException {
                return new EmittedByAgg (loc);
            }
        };

        public EmittedByAgg (final Location loc) { super (loc, CType.STRING, NAME); }

        @Override
        protected boolean unknownCond (final GenerationContext block) { return block.getEmittedBy() == null; }

        @Override
        protected Expr getResult (final GenerationContext block) { return block.getEmittedBy(); }
    }
}
