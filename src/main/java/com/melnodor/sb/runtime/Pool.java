package com.melnodor.sb.runtime;

import java.util.Collection;

/**
 * A pool of reusable objects of one generated type (data classes, tuple holders): taking an
 * object reuses a freed one when there is one, else makes a new one.
 */
public interface Pool {

    /** Whether a pool may be used by more than one thread at once. */
    enum Concurrent {
        /** one thread at a time (the module's lock serialises the uses) */
        OFF,
        /** several threads at once */
        ON
    }

    /**
     * @return a free object, or a new one
     */
    Object get();

    /**
     * @return an object as {@link #get()}, given back to the pool when the module shuts down
     */
    Object getWithAutoDelete();

    /** Gives an object back to the pool. */
    void add(Object o);

    /** Gives objects back to the pool. */
    void addAll(Collection<?> objects);

    /** Drops every object of the pool. */
    void delete();
}
