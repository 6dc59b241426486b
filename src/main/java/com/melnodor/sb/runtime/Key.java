/*
 * A property key for items whose order comes from a creation counter; the name is only for
 * messages.
 */
package com.melnodor.sb.runtime;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A key of the properties of an {@link Item}. Keys are ordered by creation, so each key is
 * distinct from every other, whatever its name.
 */
public final class Key implements Comparable<Key> {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final String name;
    /**
     * Each key takes the next counter value, even across threads, so compareTo sorts keys made
     * earlier first.
     */
    private final int id = COUNTER.getAndIncrement();

    /**
     * @param name the name of the key, for messages
     */
    public Key(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Key o) {
        return Integer.compare(id, o.id);
    }

    @Override
    public String toString() {
        return name;
    }
}
