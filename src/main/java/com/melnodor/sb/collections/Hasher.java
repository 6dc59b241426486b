/*
 * Pairs a hash with an equality test; values that isEqual accepts should hash alike.
 */
package com.melnodor.sb.collections;

/**
 * Hashing and equality of values by a part of their contents (e.g. the key
 * fields of a table row); implemented by generated classes.
 */
public interface Hasher<T> {

    int hash(T o);

    boolean isEqual(T o1, T o2);
}
