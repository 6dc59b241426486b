package com.melnodor.sb.internal;

/**
 * Marks data (data classes, function values) that is copied by clone() when a value is copied
 * rather than shared.
 */
public interface CloneableData extends Cloneable {

    /** A copy of the data (generated code clones data classes through their interface). */
    Object clone() throws CloneNotSupportedException;
}
