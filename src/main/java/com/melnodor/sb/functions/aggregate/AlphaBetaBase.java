package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.functions.Messages;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Keeps running sums over the one-period returns of two paired series, the index (first argument)
 * and the price (second), for the alpha and beta subclasses. The first incr only records the
 * starting pair. Each later call turns the change from the previous pair into returns and adds
 * them to the sums, so after n calls the sums cover n - 1 returns. init must run before the first
 * incr to clear the totals.
 */
abstract class AlphaBetaBase implements ISimpleWindow {
    private static final long serialVersionUID = -7604942237824398236L;
    private double _sum1;
    private double _sum2;
    private double _sum_of_squares;
    private double _sum_of_products;
    private double _lastValue1;
    private double _lastValue2;
    private int _count;

    public void init() {
        _count = 0;
        _sum1 = 0.0;
        _sum2 = 0.0;
        _sum_of_squares = 0.0;
        _sum_of_products = 0.0;
        _lastValue1 = 0.0;
        _lastValue2 = 0.0;
    }

    public void incr(double index, double price) throws EvalException {
        incr(index, price, Double.NaN);
    }

    public void incr(double index, double price, double dividend) throws EvalException {

        // Zero values are rejected because each stored value becomes the divisor for the next
        // return.
        if (index == 0.0) {
            throw new EvalException(Messages.getString("AlphaBetaWindow.FirstArgumentIsZeroException"));
        }
        if (price == 0.0) {
            throw new EvalException(Messages.getString("AlphaBetaWindow.SecondArgumentIsZeroException"));
        }

        if (_count == 0) {
            _lastValue1 = index;
            _lastValue2 = price;
            _count++;
        } else {
            double return1;
            double return2;

            // compute the return for this price
            if (!Double.isNaN(dividend)) {
                // A dividend, when given, is added to the price gain. For example, last price 50,
                // new price 52 and dividend 1 give (52 - 50 + 1) / 50 = 0.06.
                return2 = (price - _lastValue2 + dividend) / _lastValue2;
            } else {
                return2 = (price - _lastValue2) / _lastValue2;
            }

            return1 = (index - _lastValue1) / _lastValue1;

            _count++;

            _sum1 += return1;
            _sum2 += return2;
            _sum_of_squares += return1 * return1;
            _sum_of_products += return1 * return2;

            _lastValue1 = index;
            _lastValue2 = price;
        }
    }

    double beta() {
        // Least-squares slope of price returns on index returns, with n = _count - 1 returns:
        // (n*Σxy - Σx*Σy) / (n*Σx² - (Σx)²). If every index return is equal, the denominator is
        // zero.
        return (_sum_of_products * (_count - 1) - _sum1 * _sum2) / (_sum_of_squares * (_count - 1) - _sum1 * _sum1);
    }

    double getSum1() {
        return _sum1;
    }

    double getSum2() {
        return _sum2;
    }

    int getCount() {
        return _count;
    }
}
