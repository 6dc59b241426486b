package com.melnodor.sb.util;

/**
 * Something that knows where in the user's source text it came from.
 */
public interface LocatedItem {

    /**
     * Returns the source location of this item; {@link Location#NOWHERE} when unknown.
     */
    Location getLocation();
}
