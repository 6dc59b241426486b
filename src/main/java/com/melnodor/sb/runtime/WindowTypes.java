package com.melnodor.sb.runtime;

/**
 * The kinds of window of an aggregate or a materialized window.
 */
public enum WindowTypes {
    /** by number of tuples */
    TUPLE,
    /** by the value of a field */
    VALUE,
    /** by time */
    TIME,
    /** opened, emitted and closed by predicates */
    PREDICATE
}
