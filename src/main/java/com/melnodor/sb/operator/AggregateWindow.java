/*
 * Serializable base of per-window aggregate state; subclasses implement init to reset the state.
 */
package com.melnodor.sb.operator;

import java.io.Serializable;

/**
 * Base of a Java aggregate function: one instance per window. {@link #init} starts an empty
 * window; the subclass's accumulate methods add values and its calculate method gives the result.
 */
public abstract class AggregateWindow implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void init();
}
