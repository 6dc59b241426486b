package com.melnodor.sb.runtime;

/**
 * The kinds of index of a query table.
 */
public enum IndexType {
    /** unordered, looked up by equality on the whole key */
    HASH,
    /** ordered, allowing range queries */
    BTREE,
    /** no index structure of its own: the rows are kept in insertion order */
    NONE
}
