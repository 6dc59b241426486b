/*
 * Holds one parameter's name and where it stands, both fixed at construction, and a value that the
 * parser sets afterwards through setValue. The value stays null for a parameter written without
 * one.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * One "name = value" parameter of a StreamSQL statement (of APPLY, CREATE PARAMETERS, a table or a
 * stream). The value is set once it has been read; a parameter given without value has none.
 */
public class SSQLParameterPair implements LocatedItem {

    private final String name;
    private final Location location;
    private LocatedString value;

    /**
     * @param name the name of the parameter
     * @param location where the name stands
     */
    public SSQLParameterPair(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the value, located where it was written; null if none was given
     */
    public LocatedString getValue() {
        return value;
    }

    public void setValue(String value, Location location) {
        // A null value stays null rather than being wrapped, so getValue and toString can tell
        // that no value was given.
        this.value = value == null ? null : LocatedString.wrap(value, location);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // A parameter x with value 5 prints as x=5; one without a value prints as x alone.
        return value == null ? name : name + "=" + value;
    }
}
