/*
 * Describes where something came from in user source, starting from a file name that subclasses
 * narrow with line and column numbers. NOWHERE is a single shared instance that the code compares
 * by identity throughout, which is why readResolve restores it after deserialization.
 * refineLocation places a nested location inside an enclosing one, superSet merges many locations
 * into one span, and the two string forms render it for messages and for compact output.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A place in the user's source: a file, optionally narrowed down to lines and
 * columns by the subclasses {@link TextLocation} and {@link XmlLocation}.
 * {@link #NOWHERE} stands for an unknown location.
 */
public class Location implements LocatedItem, Serializable {

    private static final long serialVersionUID = 1L;

    /** The unknown location. */
    public static final Location NOWHERE = new Location(null) {
        private static final long serialVersionUID = 1L;

        @Override
        public Location refineLocation(Location child) {
            // Refining the unknown location yields the child itself, since the unknown location
            // has nothing to add.
            return child == null ? this : child;
        }

        // Deserialization would otherwise create a new object, and the checks that compare against
        // NOWHERE by identity would not recognize it.
        private Object readResolve() {
            return NOWHERE;
        }
    };

    private final String fileName;

    /**
     * @param fileName the file this location lies in, or null when not known
     */
    public Location(String fileName) {
        this.fileName = fileName;
    }

    /** Returns the file name, or null if not known. */
    public String getFileName() {
        return fileName;
    }

    /** Line of the start of this location, 1-based; 0 when unknown. */
    public int getLineNumber() {
        // The base class carries no line or column, so both read as 0 and the string forms print
        // only the file.
        return 0;
    }

    /** Column of the start of this location, 1-based; 0 when unknown. */
    public int getColumnNumber() {
        return 0;
    }

    @Override
    public Location getLocation() {
        return this;
    }

    /**
     * Places a location found inside a piece of text that was itself found at this
     * location. A child that names its own file stands as is.
     */
    public Location refineLocation(Location child) {
        if (child == null || child == NOWHERE)
            return this;
        if (child.getFileName() != null)
            return child;
        if (child instanceof TextLocation) {
            TextLocation t = (TextLocation) child;
            int line = getLineNumber();
            // When this location has no line, the child's span is placed in this file; otherwise
            // the result is a zero-width point at this location's own line and column, and the
            // child's position is not kept.
            if (line <= 0)
                return new TextLocation(fileName, t.getLineNumber(), t.getColumnNumber(), t.getEndLineNumber(), t.getEndColumnNumber());
            return new TextLocation(fileName, line, getColumnNumber(), line, getColumnNumber());
        }
        // A child of any other kind that names no file gives back this location.
        return this;
    }

    /**
     * Returns a location covering all the given items' locations. Null items and
     * unknown locations are skipped; text locations in one file give a span from
     * the first start to the last end; otherwise the first known location is
     * returned. With no known location the result is {@link #NOWHERE}.
     */
    public static Location superSet(LocatedItem... items) {
        return items == null ? NOWHERE : superSet(Arrays.asList(items));
    }

    /**
     * @see #superSet(LocatedItem...)
     */
    public static Location superSet(Iterable<? extends LocatedItem> items) {
        if (items == null)
            return NOWHERE;
        List<Location> locs = new ArrayList<Location>();
        for (LocatedItem item : items) {
            Location l = item == null ? null : item.getLocation();
            if (l != null && l != NOWHERE)
                locs.add(l);
        }
        if (locs.isEmpty())
            return NOWHERE;
        Location first = locs.get(0);
        if (locs.size() == 1 || !(first instanceof TextLocation))
            return first;
        // lo and hi start at the first location and move in one pass to the earliest start and the
        // latest end; e.g. spans 3:1-3:9 and 5:2-6:4 in one file merge to 3:1-6:4.
        TextLocation lo = (TextLocation) first, hi = lo;
        for (Location l : locs) {
            // Any location of another kind, or in another file, abandons the merge and returns the
            // first location.
            if (!(l instanceof TextLocation) || !Util.equals(l.getFileName(), first.getFileName()))
                return first;
            TextLocation t = (TextLocation) l;
            if (TextLocation.compare(t.getLineNumber(), t.getColumnNumber(), lo.getLineNumber(), lo.getColumnNumber()) < 0)
                lo = t;
            if (TextLocation.compare(t.getEndLineNumber(), t.getEndColumnNumber(), hi.getEndLineNumber(), hi.getEndColumnNumber()) > 0)
                hi = t;
        }
        return new TextLocation(first.getFileName(), lo.getLineNumber(), lo.getColumnNumber(),
                                hi.getEndLineNumber(), hi.getEndColumnNumber());
    }

    /**
     * A short description fit for messages to users, e.g. "file.sbapp line 3:5".
     */
    public String toHumanReadableString() {
        if (this == NOWHERE)
            return "unknown location";
        StringBuilder sb = new StringBuilder(fileName == null ? "" : fileName);
        if (getLineNumber() > 0) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append("line ").append(getLineNumber());
            if (getColumnNumber() > 0)
                sb.append(':').append(getColumnNumber());
        }
        // A location with neither a file nor a line also reads as unknown.
        return sb.length() == 0 ? "unknown location" : sb.toString();
    }

    @Override
    public String toString() {
        if (this == NOWHERE)
            return "";
        StringBuilder sb = new StringBuilder(fileName == null ? "" : fileName);
        if (getLineNumber() > 0) {
            sb.append(':').append(getLineNumber());
            if (getColumnNumber() > 0)
                sb.append(':').append(getColumnNumber());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // Locations of different classes are never equal, and NOWHERE equals only itself, through
        // the identity test above.
        if (o == null || o.getClass() != getClass() || this == NOWHERE || o == NOWHERE)
            return false;
        Location l = (Location) o;
        return Util.equals(fileName, l.fileName) && getLineNumber() == l.getLineNumber()
            && getColumnNumber() == l.getColumnNumber();
    }

    @Override
    public int hashCode() {
        return (fileName == null ? 0 : fileName.hashCode()) * 31 + getLineNumber() * 17 + getColumnNumber();
    }
}
