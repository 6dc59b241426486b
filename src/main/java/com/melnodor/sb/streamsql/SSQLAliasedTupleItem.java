/*
 * Common base for named tuple sources. It holds the optional alias and the location, and builds
 * the located name and the string form from the subclass's getName.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * A source of tuples named in a FROM clause (a stream, a subquery or a table), under its name and
 * an optional alias; expressions of the statement refer to its fields through its tuple handle.
 */
public abstract class SSQLAliasedTupleItem implements TupleItem, LocatedItem {

    private final String alias;
    private final Location location;

    protected SSQLAliasedTupleItem(String alias, Location location) {
        this.alias = alias;
        // A null location becomes Location.NOWHERE, so getLocation and getLocatedName never return
        // a null location.
        this.location = location == null ? Location.NOWHERE : location;
    }

    /**
     * @return the name expressions qualify the fields with: the alias if there is one
     */
    public abstract String getName();

    /**
     * @return the alias, or null
     */
    public String getAlias() {
        return alias;
    }

    public LocatedString getLocatedName() {
        return LocatedString.wrap(getName(), location);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // Prints the item under the same name that expressions use to qualify its fields.
        return getName();
    }
}
