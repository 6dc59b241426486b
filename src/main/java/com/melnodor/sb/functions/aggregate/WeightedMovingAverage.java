/*
 * Computes an exponential moving average over a stream of values. The first numOfPeriods values
 * are only summed, and their plain mean seeds the average; each later value is blended in with a
 * smoothing coefficient. calculate returns NaN until that seed exists, and init clears all state
 * for a new window.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.functions.Messages;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * EXP_MOVING_AVG(FLOAT value, INT numOfPeriods)
 * EXP_MOVING_AVG(FLOAT value, INT numOfPeriods, FLOAT coefficient)
 */
public final class WeightedMovingAverage implements ISimpleWindow {
    public static final String NAME = "exp_moving_avg";

    private static final long serialVersionUID = -73043235110630433L;

    private double _sum;
    private double _ema;
    private int _count;
    private int _numberOfPeriods;

    @Override
    public void init() {
        _sum = 0;
        _ema = 0;
        _count = 0;
        _numberOfPeriods = 0;
    }

    public void incr(final double value, final int periods) throws EvalException {
        incr(value, periods, Double.NaN);
    }

    /**
     * The period count is re-read on every call, so the window follows the latest argument.
     * Example with periods 3: values 3, 6 and 9 sum to 18 and seed _ema at 6; a fourth value 10
     * with the default coefficient 0.5 gives 10*0.5 + 6*0.5 = 8.
     */
    public void incr(final double value, final int periods, final double exponent) throws EvalException {
        // Starts at 0.0 so that an omitted (NaN) coefficient falls into the out-of-range branch
        // below and takes the default.
        double coefficient = 0.0;
        _numberOfPeriods = periods;
        if (_numberOfPeriods <= 0) {
            throw new EvalException(Messages.getString("EWMAWindow.NonPositiveSecondArgumentException"));
        }
        if (_count < _numberOfPeriods - 1) {
            _sum += value;
        } else if (_count == _numberOfPeriods - 1) {
            _sum += value;
            _ema = _sum / _numberOfPeriods;
        } else {
            if (!Double.isNaN(exponent)) {
                coefficient = exponent;
            }
            // Any coefficient outside (0, 1] is replaced by 2/(periods+1), for example 2/5 = 0.4
            // for 4 periods.
            if (coefficient > 1.0 || coefficient <= 0.0) {
                coefficient = 2.0 / (_numberOfPeriods + 1);
            }
            _ema = ((value * coefficient) + (_ema * (1 - coefficient)));
        }
        _count++;
    }

    @Override
    public double calculate() {
        // A window that has seen fewer values than periods has no seed yet, so NaN is returned.
        if (_count >= _numberOfPeriods) {
            return _ema;
        } else {
            return Double.NaN;
        }
    }
}
