/*
 * Holds parameters as parallel arrays where key i owns the map of named values at index i. size
 * follows the keys array, and both arrays are read directly without copying.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

/**
 * Parameters read as keys, each with a map of named values, in the order of their indices.
 */
public class ParamMultiMap {
    private final LocatedString[] keys;
    private final LocatedStringMap[] values;

    public ParamMultiMap(LocatedString[] keys, LocatedStringMap[] values) {
        this.keys = keys;
        this.values = values;
    }

    public int size() {
        return keys.length;
    }

    public LocatedString getKey(int i) {
        return keys[i];
    }

    /**
     * @return the values of the i-th key, by value name
     */
    public LocatedStringMap getValues(int i) {
        return values[i];
    }
}
