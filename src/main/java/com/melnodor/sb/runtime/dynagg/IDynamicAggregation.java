/*
 * Describes an aggregation as expression strings over a named state value, with its starting state
 * and the aggregate expression it stands for. An implementation that can overflow turns on
 * canOverflow and may set its own cache size.
 */
package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;

/**
 * An aggregation defined by expressions over its state: the initial state, and the expressions
 * (in the expression language) that add a value to the state (incr), take one out (decr), give
 * the result, give the state of a single value (aggregate state) and merge two states. In them,
 * _state is the state, _state1 and _state2 the states merged, and _arg, _arg1, ... the arguments.
 * An aggregation that can overflow keeps a bounded cache of values in its state.
 */
public interface IDynamicAggregation {

    /** The name of the state in the expressions. */
    String STATE = "_state";

    /** The name of the first argument in the expressions; the others are _arg1, _arg2, ... */
    String ARG = "_arg";

    /** The number of values kept beyond those needed, in the state of an aggregation that can overflow. */
    int DEFAULT_CACHE_SIZE = 10;

    /**
     * The state before any value is added.
     */
    CValue getInitialState();

    String getIncrExpr();

    String getDecrExpr();

    String getResultExpr();

    String getAggStateExpr();

    String getMergeExpr();

    /** The aggregate expression this aggregation computes. */
    AggregateExpr getExpr();

    /** Whether removing values can exhaust the bounded state. */
    default boolean canOverflow() {
        // By default removing values never exhausts the state.
        return false;
    }

    /** The number of values the state keeps. */
    default int getCacheSize() {
        // Ten values unless an aggregation gives its own size.
        return DEFAULT_CACHE_SIZE;
    }
}
