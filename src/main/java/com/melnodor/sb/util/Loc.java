/*
 * Pairs a value with the location it was read from so that errors can point back at the source,
 * while equality and hashing ignore the location so the pair can stand in for the value in sets
 * and maps.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A value together with the source location it came from. Equality and hashing
 * look at the value alone.
 *
 * @param <T> the type of the value
 */
public class Loc<T> implements LocatedItem, Serializable {

    private static final long serialVersionUID = 1L;

    private final T value;
    private final Location location;

    protected Loc(T value, Location location) {
        this.value = value;
        // A null location is stored as NOWHERE, so getLocation never returns null for a Loc.
        this.location = location == null ? Location.NOWHERE : location;
    }

    /** Wraps a value with the location of the given item (NOWHERE for null). */
    public static <T> Loc<T> wrap(T value, LocatedItem where) {
        return new Loc<T>(value, where == null ? null : where.getLocation());
    }

    /** Returns the value of l, or null for null. */
    public static <T> T unwrap(Loc<T> l) {
        return l == null ? null : l.getValue();
    }

    /** Whether l is non-null and holds a value equal to the given one. */
    public static <T> boolean equalsValue(Loc<T> l, T value) {
        return l != null && Objects.equals(l.getValue(), value);
    }

    /** Returns the value. */
    public T getValue() {
        return value;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        // Requiring the same class keeps a Loc from equaling an instance of a subclass that holds
        // the same value.
        return o != null && o.getClass() == getClass() && Objects.equals(value, ((Loc<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
