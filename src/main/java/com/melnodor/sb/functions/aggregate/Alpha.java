package com.melnodor.sb.functions.aggregate;

/**
 * <p>
 * Computes the alpha coefficient of the series ("beta" returns the beta 
 * coefficient of the pair of series).
 * </p>
 * 
 * <p>
 * These expressions are computed from the running sums, the running sum of squares 
 * and the running sum of products of the returns accumulated in the aggregation window.
 * </p>
 */
public class Alpha extends AlphaBetaBase {
    private static final long serialVersionUID = -3581759661829146573L;
    public static final String NAME = "alpha";

    private double alpha() {
        // Alpha = (sum of returns2 - beta * sum of returns1) / n, where n = count - 1 is the
        // number of returns.
        return (getSum2() - beta() * getSum1()) / (getCount() - 1);
    }

    /**
     * With a single return, beta's denominator n*x*x - x*x is zero, hence NaN below three values.
     */
    @Override
    public double calculate() {
        if (getCount() < 3) { // need no fewer than 2 returns in the sums, i.e. 3 values in the window
            return Double.NaN;
        } else {
            return alpha();
        }
    }
}
