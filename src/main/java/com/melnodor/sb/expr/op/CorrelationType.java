/*
 * Computes correlation coefficients and offers each statistic both as a scalar function on two
 * lists and as a windowed aggregate. Scalar calls go through ofLists, which drops pairs containing
 * a null and hands the rest to the private of. The aggregate collects pairs in Aggregate and calls
 * of when asked for a result. of turns fewer than two pairs into NaN and otherwise dispatches to
 * the constant's coefficient. getMultiCoefficientByName picks a statistic by approximate name and
 * correlates one series against each of several.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.PureFunction;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.functions.aggregate.CallJava;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The correlation statistics of two series of doubles: Pearson's product-moment coefficient,
 * Spearman's rank coefficient (Pearson's on the ranks, ties sharing their mean rank) and Kendall's
 * tau-b. Pairs with a null in them are left out; a statistic of fewer than two pairs, or of a
 * series without variation, is NaN.
 * <p>
 * Each is a simple function on two lists, such as pearson_correlation([1.0, 2.0], [2.0, 4.1]),
 * and an aggregate on two columns, such as pearson_correlation(x, y).
 */
public enum CorrelationType {
    PEARSON("pearson") {
        @Override
        double coefficient(double[] x, double[] y) {
            return pearsonOf(x, y);
        }
    },
    SPEARMAN("spearman") {
        @Override
        double coefficient(double[] x, double[] y) {
            return pearsonOf(ranks(x), ranks(y));
        }
    },
    KENDALL("kendall") {
        @Override
        double coefficient(double[] x, double[] y) {
            // tau-b counting: each unordered pair i<j is classed by the signs of its differences
            // in x and in y.
            long concordant = 0, discordant = 0, tiesX = 0, tiesY = 0;
            for (int i = 0; i < x.length; i++) {
                for (int j = i + 1; j < x.length; j++) {
                    int sx = Double.compare(x[i], x[j]), sy = Double.compare(y[i], y[j]);
                    // A pair tied in both series counts toward neither the numerator nor either
                    // tie term.
                    if (sx == 0 && sy == 0) {
                        continue;
                    } else if (sx == 0) {
                        tiesX++;
                    } else if (sy == 0) {
                        tiesY++;
                    } else if (Integer.signum(sx) == Integer.signum(sy)) {
                        concordant++;
                    } else {
                        discordant++;
                    }
                }
            }
            // Example: x = [1, 2, 3] and y = [1, 3, 2] give two concordant pairs, (0,1) and (0,2),
            // and one discordant pair, (1,2). The result is (2 - 1) / sqrt(3 * 3) = 1/3.
            double n = concordant + discordant;
            // When x has no variation, no pair is concordant, discordant or tied only in y. Then n
            // + tiesY is 0 and the result is 0/0, which is NaN.
            return (concordant - discordant) / Math.sqrt((n + tiesX) * (n + tiesY));
        }
    };

    /**
     * The lower-case stem shared by the function name and by the name matching in
     * getMultiCoefficientByName.
     */
    private final String statistic;

    private CorrelationType(String statistic) {
        this.statistic = statistic;
    }

    /** The coefficient of two series of the same length, at least 2, without nulls. */
    abstract double coefficient(double[] x, double[] y);

    /** The name of the functions, such as pearson_correlation. */
    public String getFunctionName() {
        // For example, SPEARMAN gives spearman_correlation.
        return statistic + "_correlation";
    }

    public static List<CorrelationType> getScalars() {
        // Every constant is offered as a scalar; the list is a fixed-size view of values().
        return Arrays.asList(values());
    }

    public static List<CorrelationType> getAggregates() {
        return Arrays.asList(values());
    }

    /**
     * The function on two lists of doubles.
     */
    public COp getScalarOp() {
        // Both parameters are lists of double, so the op matches only that pair of types.
        CType list = CListType.forType(CType.DOUBLE);
        return new CTypedOp(getFunctionName(), new CType[] { list, list }) {
            @Override
            public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
                // The call passes the constant's name() as its first argument, and ofLists
                // resolves it back with valueOf.
                return new MethodCallOp(getFunctionName(), loc, CorrelationType.class, "ofLists", CType.DOUBLE,
                        COpTable.Purity.PURE, CValue.literal(name()), args[0], args[1]);
            }
        };
    }

    /**
     * The aggregate of two double columns, computed by {@link Aggregate} through calljava.
     */
    public COp getAggregateOp() {
        return new CTypedOp(getFunctionName(), new CType[] { CType.DOUBLE, CType.DOUBLE }) {
            @Override
            public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
                    throws ExprException {
                // Delegates to calljava with the Aggregate class name and the constant name as
                // literal leading arguments, followed by the two columns, in the order of
                // Aggregate.accumulate(type, x, y).
                return CallJava.INSTANCE.instantiate(loc, ctxt, new AggregateExpr[] {
                        CValue.literal(Aggregate.class.getName()), CValue.literal(name()), args[0], args[1] });
            }
        };
    }

    /**
     * The statistic named type (a constant of this enum) of the two lists x and y, which must be
     * as long as each other.
     */
    @PureFunction
    public static double ofLists(String type, List<Double> x, List<Double> y) {
        // Lists of unequal length are an error rather than being truncated; the message uses the
        // function name, such as pearson_correlation.
        if (x.size() != y.size()) {
            throw new IllegalArgumentException(valueOf(type).getFunctionName() + ": the lists have the lengths "
                    + x.size() + " and " + y.size());
        }
        List<Double> xs = new ArrayList<Double>(x.size()), ys = new ArrayList<Double>(y.size());
        // Pairwise deletion: index i is kept only when both values are non-null, so the two
        // filtered lists stay aligned and of equal length.
        for (int i = 0; i < x.size(); i++) {
            if (x.get(i) != null && y.get(i) != null) {
                xs.add(x.get(i));
                ys.add(y.get(i));
            }
        }
        // valueOf throws IllegalArgumentException for a name that is not a constant of this enum.
        return valueOf(type).of(xs, ys);
    }

    private double of(List<Double> x, List<Double> y) {
        // Fewer than two pairs gives NaN before coefficient is reached, which keeps coefficient's
        // length precondition.
        if (x.size() < 2) {
            return Double.NaN;
        }
        return coefficient(toArray(x), toArray(y));
    }

    /**
     * The coefficients of the statistic whose name is closest to name (fewer than 3 edits away)
     * between the series selectedIndex and each series in sets, in order; null before any
     * values.
     */
    public static List<Double> getMultiCoefficientByName(String name, int selectedIndex, List<List<Double>> sets) {
        if (name == null || sets == null) {
            return null;
        }
        CorrelationType type = null;
        // Starting best at 3 accepts only distances 0, 1 or 2. The test is strict, so on equal
        // distances the earlier constant wins.
        int best = 3;
        for (CorrelationType t : values()) {
            // The lower-cased name is compared with both the stem and the full function name, so
            // "Pearson_Correlation" and "pearsn" both pick PEARSON.
            int d = Math.min(StrUtil.getEditDistance(name.toLowerCase(), t.statistic),
                    StrUtil.getEditDistance(name.toLowerCase(), t.getFunctionName()));
            if (d < best) {
                best = d;
                type = t;
            }
        }
        if (type == null) {
            throw new IllegalArgumentException("Unknown correlation statistic " + name + "; known are "
                    + Arrays.toString(values()));
        }
        List<Double> ret = new ArrayList<Double>(sets.size());
        // An out-of-range selectedIndex throws from sets.get.
        List<Double> selected = sets.get(selectedIndex);
        for (List<Double> set : sets) {
            // Each pair of series is cut to the shorter length, so ofLists never sees unequal
            // lengths here. The selected series is also correlated with itself.
            int n = Math.min(selected.size(), set.size());
            ret.add(ofLists(type.name(), selected.subList(0, n), set.subList(0, n)));
        }
        return ret;
    }

    private static double[] toArray(List<Double> values) {
        double[] ret = new double[values.size()];
        for (int i = 0; i < ret.length; i++) {
            // Unboxing; the callers pass only lists with no nulls.
            ret[i] = values.get(i);
        }
        return ret;
    }

    private static double pearsonOf(double[] x, double[] y) {
        // Two passes: the means first, then the centred sums, which avoids the cancellation of a
        // one-pass sum-of-squares formula.
        double mx = 0, my = 0;
        for (int i = 0; i < x.length; i++) {
            mx += x[i];
            my += y[i];
        }
        mx /= x.length;
        my /= y.length;
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < x.length; i++) {
            sxy += (x[i] - mx) * (y[i] - my);
            sxx += (x[i] - mx) * (x[i] - mx);
            syy += (y[i] - my) * (y[i] - my);
        }
        // A constant series makes sxx or syy 0 and sxy 0 as well, so the result is 0/0, which is
        // NaN.
        return sxy / Math.sqrt(sxx * syy);
    }

    /** The ranks 1..n of the values, tied values sharing the mean of their ranks. */
    private static double[] ranks(double[] values) {
        // The indices are boxed because Arrays.sort with a comparator needs objects.
        Integer[] order = new Integer[values.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Sorting the indices by value leaves values untouched and maps each sorted position back
        // to its original index.
        Arrays.sort(order, (a, b) -> Double.compare(values[a], values[b]));
        double[] ranks = new double[values.length];
        for (int i = 0; i < order.length;) {
            int j = i;
            // j advances to the end of the run of values equal to the one at sorted position i.
            while (j + 1 < order.length && values[order[j + 1]] == values[order[i]]) {
                j++;
            }
            // Positions i..j are 0-based, so the shared rank is their mean plus 1. For example,
            // [10, 20, 20, 30] has a tie at positions 1..2, which gets rank 2.5, so the ranks are
            // [1, 2.5, 2.5, 4].
            double rank = (i + j) / 2.0 + 1;
            for (int k = i; k <= j; k++) {
                ranks[order[k]] = rank;
            }
            i = j + 1;
        }
        return ranks;
    }

    /**
     * The aggregate state: the pairs of the window.
     */
    public static class Aggregate extends AggregateWindow {
        private static final long serialVersionUID = 1L;

        /**
         * type stays null until the first accumulate; calculate uses that to detect an empty
         * window.
         */
        private String type;
        private List<Double> x, y;

        @Override
        public void init() {
            // init resets every field, so a reused state starts empty.
            type = null;
            x = new ArrayList<Double>();
            y = new ArrayList<Double>();
        }

        public void accumulate(String type, double x, double y) {
            // The type is rewritten on every row; calculate uses the last one written.
            this.type = type;
            this.x.add(x);
            this.y.add(y);
        }

        /** Null for fewer than two pairs or no variation. */
        public Double calculate() {
            if (type == null) {
                return null;
            }
            double ret = valueOf(type).of(Collections.unmodifiableList(x), y);
            // NaN from of, meaning fewer than two pairs or a constant series, becomes null.
            return Double.isNaN(ret) ? null : ret;
        }
    }
}
