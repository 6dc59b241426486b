package com.melnodor.sb.functions.aggregate;

public class Beta extends AlphaBetaBase {
    private static final long serialVersionUID = 3534475335546398228L;
    public static final String NAME = "beta";

    /**
     * Fewer than two returns make beta's denominator zero, so NaN is returned.
     */
    @Override
    public double calculate() {
        if (getCount() < 3) { // need no fewer than 2 returns in the sums, i.e. 3 values in the window
            return Double.NaN;
        } else {
            return beta();
        }
    }

}
