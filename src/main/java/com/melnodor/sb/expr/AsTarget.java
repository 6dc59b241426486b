/*
 * Holds the source location shared by every kind of AS target and gives the subclasses two helpers
 * for building field names. Subclasses supply the printed form and a renamed copy, and toString
 * prints that same form; affix builds a renamed name from an optional prefix and suffix and keeps
 * the original name's location.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * The target of "expr AS target" in a target list: a field name ({@link NamedAsTarget}), a field
 * of a nested tuple ({@link QualifiedAsTarget}) or a pattern for the fields a star expression
 * expands to ({@link StarTarget}).
 */
public abstract class AsTarget implements LocatedItem {

    private final Location location;

    protected AsTarget(LocatedItem where) {
        // A missing item, or an item without a location, falls back to Location.NOWHERE, so
        // getLocation never returns null.
        Location l = where == null ? null : where.getLocation();
        this.location = l == null ? Location.NOWHERE : l;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /** The target as the user writes it. */
    public abstract String toHumanString();

    /** This target with the names it produces given a prefix and a suffix (either may be null). */
    public abstract AsTarget adjustWithPrefixAndSuffix(LocatedString prefix, LocatedString suffix);

    @Override
    public String toString() {
        return toHumanString();
    }

    static String str(LocatedString s) {
        return s == null ? "" : s.getString();
    }

    static LocatedString affix(LocatedString prefix, LocatedString name, LocatedString suffix) {
        // A null or empty prefix and suffix return the same name object unchanged; otherwise, for
        // example, prefix "a_", name "x" and suffix null give "a_x" at the location of x.
        if ((prefix == null || prefix.length() == 0) && (suffix == null || suffix.length() == 0)) {
            return name;
        }
        return LocatedString.wrap(str(prefix) + name.getString() + str(suffix), name.getLocation());
    }
}
