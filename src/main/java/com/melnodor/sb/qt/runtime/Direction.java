/*
 * Passed to the range and all-rows cursor factories to choose the walk order.
 */
package com.melnodor.sb.qt.runtime;

/**
 * The order in which a cursor walks an index: NONE lets the index choose (key order for a range
 * tree, no order for a hash index).
 */
public enum Direction {
    NONE,
    ASCENDING,
    DESCENDING
}
