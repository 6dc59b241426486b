/*
 * Carries no data or behaviour beyond its two constants.
 */
package com.melnodor.sb.ir;

/**
 * How an IR object copies the objects it holds: a deep copy clones them, a shallow copy shares
 * them.
 */
public enum DeepOrShallowCopy {
    DEEP, SHALLOW
}
