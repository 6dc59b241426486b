/*
 * Base of the pattern tree: StreamTemplate leaves, NotTemplate wrapping one pattern, and Binary
 * subclasses joining two. setupExprContext walks the whole tree to register every stream alias,
 * and toString prints the tree with its grouping.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * A pattern of stream events to match (the PATTERN clause of a StreamSQL
 * SELECT): a stream, or patterns combined by AND, OR, THEN and NOT.
 */
public abstract class Template implements LocatedItem {

    private Location location = Location.NOWHERE;

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // A null location is stored as Location.NOWHERE.
        this.location = location == null ? Location.NOWHERE : location;
    }

    /**
     * Makes the streams of this pattern known to the expression context under
     * their aliases, so that the target list and WHERE clause can use them.
     */
    public abstract void setupExprContext(ExprContext ctxt);

    /** Two patterns combined. */
    public abstract static class Binary extends Template {
        private final Template left;
        private final Template right;

        Binary(Template left, Template right) {
            this.left = left;
            this.right = right;
        }

        public Template getLeft() {
            return left;
        }

        public Template getRight() {
            return right;
        }

        @Override
        public void setupExprContext(ExprContext ctxt) {
            // Left before right, so aliases register in the order they are written in the pattern.
            left.setupExprContext(ctxt);
            right.setupExprContext(ctxt);
        }

        abstract String operator();

        @Override
        public String toString() {
            // Every binary combination is parenthesised, so the printed form shows its grouping,
            // for example "((a THEN b) OR c)".
            return "(" + left + " " + operator() + " " + right + ")";
        }
    }
}
