/*
 * Names the three kinds of Java operator: plain, input adapter and output adapter.
 */
package com.melnodor.sb.adapter;

/**
 * Kinds of Java operator: a plain operator, an input adapter (brings data in from outside) or an
 * output adapter (sends data out).
 */
public enum JavaOperatorTypes {
    JAVA,
    INPUT_ADAPTER,
    OUTPUT_ADAPTER
}
