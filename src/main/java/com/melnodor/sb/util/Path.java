package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A dotted name of a runtime entity, such as "container.module.stream": an
 * immutable sequence of components, written with '.' between them.
 */
public final class Path implements Serializable, Comparable<Path> {

    private static final long serialVersionUID = 1L;

    /** The path with no components. */
    public static final Path EMPTY_PATH = new Path(new String[0]);

    private final String[] components;

    /** Parses a dotted name; null or "" gives the empty path. */
    public Path(String path) {
        this(new String[] { path });
    }

    /** The path of the given components (each may itself be dotted). */
    public Path(String... components) {
        String joined = Util.join(".", Arrays.stream(components).filter(c -> !Util.isEmpty(c)).toArray());
        this.components = joined.isEmpty() ? new String[0] : Util.splitAtDots(joined).toArray(new String[0]);
    }

    /** The path of this path's components followed by name's. */
    public Path child(String name) {
        return new Path(toString(), name);
    }

    /** The path of this path's components followed by those of the given path. */
    public Path child(Path path) {
        return new Path(toString(), path.toString());
    }

    /** The components, first to last (an unmodifiable list). */
    public List<String> getComponents() {
        return Collections.unmodifiableList(Arrays.asList(components));
    }

    public int getNumComponents() {
        return components.length;
    }

    /** The first component, or null for the empty path. */
    public String getFirstComponent() {
        return components.length == 0 ? null : components[0];
    }

    /** The last component, or null for the empty path. */
    public String getLastComponent() {
        return components.length == 0 ? null : components[components.length - 1];
    }

    /** The path without its last component (the empty path stays empty). */
    public Path getAllButLastComponent() {
        return components.length <= 1 ? EMPTY_PATH : new Path(Arrays.copyOf(components, components.length - 1));
    }

    @Override
    public int compareTo(Path o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && Arrays.equals(components, ((Path) o).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        return String.join(".", components);
    }
}
