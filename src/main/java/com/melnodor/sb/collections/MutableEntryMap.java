package com.melnodor.sb.collections;

import java.util.Map;

/**
 * A map whose entries can be looked up and re-keyed in place, with a key that
 * the map considers equal to the old one.
 */
public interface MutableEntryMap<K, V> extends Map<K, V> {

    /** An entry whose key can be replaced. */
    interface Entry<K, V> extends Map.Entry<K, V> {
        /** Replaces the key by one that the map considers equal to it. */
        void setKey(K key);
    }

    /** The entry with a key equal to the given one, or null. */
    Entry<K, V> getEntry(Object key);
}
