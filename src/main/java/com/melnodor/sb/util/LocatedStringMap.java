/*
 * Keeps located names mapped to located values in a backing map chosen at construction, a
 * LinkedHashMap by default, and lets lookups use plain strings as well as LocatedStrings. The map
 * reports the span of its keys' locations as its own location.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from located names to located values (parameter bindings and the
 * like). Keys compare by their text alone. By default the entries keep their
 * insertion order.
 */
public class LocatedStringMap extends AbstractMap<LocatedString, LocatedString> implements LocatedItem, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<LocatedString, LocatedString> map;

    public LocatedStringMap() {
        this(new LinkedHashMap<LocatedString, LocatedString>());
    }

    /** A copy of other, in insertion order. */
    public LocatedStringMap(LocatedStringMap other) {
        this(new LinkedHashMap<LocatedString, LocatedString>(other));
    }

    private LocatedStringMap(Map<LocatedString, LocatedString> map) {
        this.map = map;
    }

    /**
     * Returns a map that keeps its entries in the given (empty) map, e.g. a
     * TreeMap for entries sorted by name.
     */
    public static LocatedStringMap getInstanceWithParticularKindOfMap(Map<LocatedString, LocatedString> map) {
        // The given map is used as is, not copied: entries already in it appear here, and later
        // changes made to it show through.
        return new LocatedStringMap(map);
    }

    @Override
    public LocatedString put(LocatedString key, LocatedString value) {
        return map.put(key, value);
    }

    @Override
    public LocatedString get(Object key) {
        return map.get(key(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key(key));
    }

    @Override
    public LocatedString remove(Object key) {
        return map.remove(key(key));
    }

    /** A plain string key stands for the located name of that text. */
    private static Object key(Object key) {
        // get, containsKey and remove accept a String because LocatedString equals and hashes by
        // text alone; put still takes LocatedString keys only.
        return key instanceof String ? LocatedString.wrap((String) key) : key;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public int size() {
        return map.size();
    }

    /** The location spanning the keys. */
    @Override
    public Location getLocation() {
        // Computed on each call from the current keys, so it follows later puts and removes; the
        // values do not count.
        return Location.superSet(map.keySet());
    }

    @Override
    public Set<Map.Entry<LocatedString, LocatedString>> entrySet() {
        return map.entrySet();
    }
}
