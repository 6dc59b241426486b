/*
 * Per-subscriber handle on a shared, reference-counted predicate implementation. Making a handle
 * takes a reference and release drops it. The handle only forwards isSatisfied and getExpression
 * to that implementation.
 */
package com.melnodor.sb.runtime.filtersub;

/**
 * A subscriber's filter on a stream: a handle on the shared {@link FSPredicateImpl} of its
 * expression, which is evaluated once per tuple for all the subscribers with that expression.
 * Holding the handle keeps the implementation registered with its manager; {@link #release()}
 * lets it go.
 */
public class FSPredicate {
    private final FSPredicateManager manager;
    private final FSPredicateImpl impl;
    private boolean released = false;

    /**
     * @param manager the manager that made the implementation
     * @param impl the implementation of the expression
     */
    public FSPredicate(FSPredicateManager manager, FSPredicateImpl impl) {
        this.manager = manager;
        this.impl = impl;
        // Taken here so the implementation counts this handle as soon as the handle exists;
        // release gives it back.
        impl.incRef();
    }

    /**
     * @return whether the current tuple satisfied the expression
     */
    public boolean isSatisfied() {
        return impl.isSatisfied();
    }

    public String getExpression() {
        return impl.getExpression();
    }

    public FSPredicateManager getManager() {
        return manager;
    }

    /** Drops this handle's reference on the implementation (once). */
    public synchronized void release() {
        // The flag makes a second release do nothing, so one handle never decrements twice. The
        // method is synchronized, so concurrent calls also decrement only once.
        if (!released) {
            released = true;
            impl.decRef();
        }
    }

    @Override
    public String toString() {
        return "FSPredicate(" + impl.getExpression() + ")";
    }
}
