/*
 * Holds parameters as parallel arrays indexed together, so entry i is keys[i] with values[i] and,
 * when present, auxes[i]. size follows the keys array, so the arrays are expected to be equally
 * long. Lookup by index is direct, while get searches by the key's text.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * Parameters read as parallel arrays: keys, their values and optionally an auxiliary value each,
 * in the order of their indices.
 */
public class ParamMap {
    private final String valueName;
    private final LocatedString[] keys;
    private final LocatedString[] values;
    private final LocatedString[] auxes;

    /**
     * @param valueName the name of the value parameters
     * @param keys the keys
     * @param values the value of each key
     * @param auxes the auxiliary value of each key, or null
     */
    public ParamMap(String valueName, LocatedString[] keys, LocatedString[] values, LocatedString[] auxes) {
        this.valueName = valueName;
        this.keys = keys;
        this.values = values;
        this.auxes = auxes;
    }

    public String getValueName() {
        return valueName;
    }

    public int size() {
        return keys.length;
    }

    public LocatedString[] getKeys() {
        // Returns a copy, so callers cannot change the map's own array; getKey, by contrast,
        // returns elements directly.
        return keys.clone();
    }

    public LocatedString[] getValues() {
        return values.clone();
    }

    public LocatedString getKey(int i) {
        return keys[i];
    }

    public LocatedString getValue(int i) {
        return values[i];
    }

    /**
     * @return the auxiliary value of the i-th key, or null if there are none
     */
    public LocatedString getAux(int i) {
        return auxes == null ? null : auxes[i];
    }

    /**
     * @return the value of the first key equal to the given one, or null
     */
    public LocatedString get(String key) {
        // Searches linearly and returns on the first match, so with duplicate keys the earliest
        // wins; a null key matches nothing and gives null.
        for (int i = 0; i < keys.length; ++i) {
            if (keys[i].getString().equals(key)) {
                return values[i];
            }
        }
        return null;
    }
}
